/*
 * Serializable pairing of a ShopInfo with a selection flag that starts false.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

public class SelectableItem implements Serializable {
	private static final String TAG = SelectableItem.class.getSimpleName();
	
	public ShopInfo item;
	public boolean selected = false;
	
}
