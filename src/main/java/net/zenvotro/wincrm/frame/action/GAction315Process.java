/*
 * Action handler registered for type 315 at priority 50 whose processAction takes no action and
 * always reports the action as handled.
 */
package net.zenvotro.wincrm.frame.action;

import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.navi.model.ActionModel;

public class GAction315Process extends ActionProcess {
    
    public GAction315Process() {
    }

    @Override
    public int getType() {
        return 315;
    }

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public boolean processAction(int type, ActionModel actionModel, Object activity) {
        return true;
    }

}
