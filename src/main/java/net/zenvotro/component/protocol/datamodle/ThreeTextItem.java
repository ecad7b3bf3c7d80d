/*
 * Holds three JSON-mapped text values and a local selected flag that starts false.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;

public class ThreeTextItem implements Serializable {
	@JsonField
	public String firstText;
	@JsonField
	public String secondText;
	@JsonField
	public String thirdText;
	public boolean selected = false;
}
