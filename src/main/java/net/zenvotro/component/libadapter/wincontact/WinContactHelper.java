/*
 * Saves a contact through a contacts manager found by class name at runtime, and tells the user
 * the outcome with a toast. Each call builds a fresh manager with its no-argument constructor and
 * then invokes its saveContact(Context, ContactInfo) by reflection. The boolean the manager
 * returns is passed back to the caller. Any reflection failure is logged and ends in false.
 */
package net.zenvotro.component.libadapter.wincontact;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.component.R;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinContactHelper extends BaseHelper {

    private static final String TAG = WinContactHelper.class.getSimpleName();

    /**
     * Looks up the contacts manager by name at runtime, so this module builds without it. Missing
     * classes or methods are only logged, no toast is shown, and false is returned.
     */
    public static boolean saveContact(final Context context, ContactInfo info) {
        try {
            Class<?> clazz = Class.forName("net.zenvotro.wincrm.nousage.contact.ContactsManager");
            Object obj = clazz.getConstructor().newInstance();
            Method m = clazz.getMethod("saveContact", Context.class, ContactInfo.class);
            Boolean result = (Boolean) m.invoke(obj, context, info);

            // Success and failure each show their own string resource before the manager's answer
            // is returned.
            if (result)
                ToastHelper.showMessage(context, R.string.save_contact_succ);
            else
                ToastHelper.showMessage(context, R.string.save_contact_fail);
            return result;
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InstantiationException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return false;
    }
}
