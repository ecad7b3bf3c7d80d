/*
 * Action handler registered for type 303 at priority 50 whose processAction does nothing and
 * always reports false.
 */
package net.zenvotro.wincrm.frame.action;

import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.navi.model.ActionModel;

public class Action303Process extends ActionProcess{
 
	@Override
	public int getType() {
		return 303;
	}
	
	@Override
	public int getPriority() {
		return 50;
	}
	
    @Override
    public boolean processAction(int type, ActionModel actionModel, Object activity) {
    	return false;
    }
    
}
