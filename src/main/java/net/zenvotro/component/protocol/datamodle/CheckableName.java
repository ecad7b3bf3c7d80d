/*
 * Holds a JSON-mapped name and a local checked flag that starts false.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;

public class CheckableName implements Serializable {
	@JsonField
	public String name;
	public boolean checked = false;
}
