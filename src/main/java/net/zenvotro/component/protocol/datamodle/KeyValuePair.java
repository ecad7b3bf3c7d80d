/*
 * One key and value pair, each field mapped from JSON as a string.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;

public class KeyValuePair implements Serializable {
	@JsonField
	public String key;

	@JsonField
	public String value;
}
