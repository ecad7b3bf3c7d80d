/*
 * Holds ProdDetail items in a list that starts empty instead of null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

public class ItemListHolder {
	public List<ProdDetail> items = new ArrayList<ProdDetail>();
}
