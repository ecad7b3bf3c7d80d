/*
 * Carries an invite: the sender's phone and user, a list of invited phone numbers, a task id and
 * SMS text. All of these are annotated JSON fields.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.List;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M336UserInvite extends JsonModel {

	private static final long serialVersionUID = 1L;
	@JsonField
    public String tel = "";
    @JsonField
    public String user = "";
    @JsonField
    public List<String> invitetel;
    @JsonField
    public String taskid = "";
    @JsonField
    public String smscont = "";
	
	public M336UserInvite() {
	}
	
	/**
	 * Sets only the invited numbers and the task id. tel, user and smscont keep their empty-string
	 * defaults.
	 */
	public M336UserInvite(List<String> invitetel, String taskid) {
		super();
		this.invitetel = invitetel;
		this.taskid = taskid;
	}
}
