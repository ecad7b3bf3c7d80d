package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

/**
 * One task of a record group (an entry of "task_list" in the protocol 339 reply, filled by
 * RecordListRequest). A plain holder: every field starts null.
 */
public class JobsLayer implements Serializable {
	public String treeCode;
	public String seq;
	public String questionScore;
	public String type;
	public String isShare;
	public String shareScore;
}
