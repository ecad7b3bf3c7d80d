/*
 * Handles navigation action 338 by sending an invite-accept request built from the signed-in
 * customer's id and mobile number. The result listener is empty, so nothing happens with the
 * server's reply. processAction returns false whatever the outcome.
 */
package net.zenvotro.wincrm.frame.membermgr.action;

import net.zenvotro.component.protocol.p3xx.InviteAcceptRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;

public class GAction338Process extends ActionProcess {

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public int getType() {
        return 338;
    }

    @Override
    public boolean processAction(int code, ActionModel model,
            Object userData) {

        acceptContact();

        return false;
    }

    private void acceptContact() {
        // Assumes a current user exists, because getCustomerId and getMobile are called on the
        // result without a null check.
        CustomerInfo info = UserManager.getInstance(AppContext.getContext()).getCurrentUser();

        InviteAcceptRequest request = new InviteAcceptRequest(
                info.getCustomerId(), info.getMobile());

        request.setListener(new ProtocolListener() {

            @Override
            public void onProtocolResult(int taskid, ResponseParser parser,
                    String reason) {
                
            }
        });

        request.send(true);
    }
}
