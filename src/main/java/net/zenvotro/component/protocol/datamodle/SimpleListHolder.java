/*
 * Holds ProdDetail items in a list that starts empty; getItems returns that same list.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

public class SimpleListHolder {
	public List<ProdDetail> items = new ArrayList<ProdDetail>();

	public List<ProdDetail> getItems() {
		return items;
	}

}
