/*
 * Answers a type-370 action by loading a class by its fully qualified name and invoking its public
 * static no-argument method get370, returning that Boolean as the result. A missing class or
 * method, an access failure or an exception thrown inside the call is logged, and the action then
 * reports false.
 */
package net.zenvotro.wincrm.frame.action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;

public class G370ActionProcess extends ActionProcess {

    private static final String TAG = G370ActionProcess.class.getSimpleName();
    
    @Override
    public int getType() {
        return 370;
    }

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public boolean processAction(int type, ActionModel actionModel, Object phrase) {
        
        Logger.timeTraceInMain(new String[] {});
        Class<?> clazz;
        Method methodGet370 = null;
        
        boolean ret = false;
        try {
            clazz = Class.forName("net.zenvotro.component.e.a");

            methodGet370 = clazz.getMethod("get370");
            // invoke gets a null receiver, which works only because get370 is static; the returned
            // object is cast to Boolean and unboxed.
            ret = (Boolean)methodGet370.invoke(null);

        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        }
        
        return ret;
    }

}
