/*
 * Holds a list of JobsGroup entries that starts empty instead of null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

public class GroupListHolder {
	public ArrayList<JobsGroup> groups = new ArrayList<JobsGroup>();
}
