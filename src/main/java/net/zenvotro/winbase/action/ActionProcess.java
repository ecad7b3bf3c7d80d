/*
 * Base for action handlers: ActionService builds each one by reflection through a no-arg
 * constructor, and processAction returning true stops the later handlers in the list.
 */
package net.zenvotro.winbase.action;

import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.process.BaseProcess;

public abstract class ActionProcess extends BaseProcess {
    public static final int LOW_PRIORITY = 1;
    public static final int NORMAL_PRIORITY = 50;
    public static final int HIGH_PRIORITY = 100;
    
    public abstract int getType();
    
    public abstract int getPriority();
    
    public abstract boolean processAction(int action, ActionModel actionModel, Object response);
    
}
