/*
 * Holds untyped items in a list that starts empty instead of null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

public class ObjectListHolder {
	public ArrayList<Object> items = new ArrayList<Object>();
}
