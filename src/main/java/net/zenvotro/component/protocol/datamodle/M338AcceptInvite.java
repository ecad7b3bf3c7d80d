/*
 * Carries a user and a phone number as annotated JSON fields. Both default to empty strings.
 */
package net.zenvotro.component.protocol.datamodle;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;
import net.zenvotro.winbase.log.Logger;

public class M338AcceptInvite extends JsonModel{

	private static final long serialVersionUID = 1L;
	@JsonField
    public String tel = "";
    @JsonField
    public String user = "";
    
    /**
     * The arguments come in the order user, then tel. Each is copied into the field of the same
     * name, so a null argument is stored as null.
     */
    public M338AcceptInvite(String user, String tel) {
        try {
            this.tel = tel;
        } catch(Exception e) {
            Logger.timeTraceError(e);
            this.tel = "";
        }
        try {
            this.user = user;
        } catch (Exception e) {
            Logger.timeTraceError(e);
            this.user = "";
        }
    }
}
