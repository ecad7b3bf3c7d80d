/*
 * Groups shops under a JSON-mapped name, with a local selected flag that starts false.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;

import java.io.Serializable;
import java.util.List;

public class ShopGroup implements Serializable {
	@JsonField
	public String groupName;
	@JsonField
	public List<ShopInfo> shops;
	public boolean selected = false;
}
