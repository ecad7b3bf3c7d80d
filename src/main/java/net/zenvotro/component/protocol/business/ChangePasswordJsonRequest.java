/*
 * Changes a password through BaseProtocolRequest with code 173. fillParams writes user, pwd and
 * npwd into the body, and onResult records the outcome in the public succeeded and message fields,
 * which the caller reads after the response.
 */
package net.zenvotro.component.protocol.business;

import net.zenvotro.component.protocol.BaseProtocolRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordJsonRequest extends BaseProtocolRequest {
    public boolean succeeded = false;
    public String message = "";

    private String userName;
    private String password;
    private String newPassword;

    public ChangePasswordJsonRequest(String userName, String password, String newPassword) {
        super(173, false);
        this.userName = userName;
        this.password = password;
        this.newPassword = newPassword;
    }

    @Override
    protected void onResult(int codeResult, String content, String description) {
        // Only result code 0 counts as success; the server's description is kept in either case.
        this.succeeded = codeResult == 0;
        this.message = description;
    }

    @Override
    protected void fillParams(JSONObject body) throws JSONException {
        body.put("user", userName);
        body.put("pwd", password);
        body.put("npwd", newPassword);
	}
}
