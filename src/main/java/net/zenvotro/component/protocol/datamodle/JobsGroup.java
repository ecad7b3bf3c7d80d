/*
 * A plain group record with string fields and a JobsLayer list that starts empty instead of null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

public class JobsGroup {
	public String id;
	public String title;
	public String remark;
	public String icon;
	public String name;
	public List<JobsLayer> layers = new ArrayList<JobsLayer>();
}
