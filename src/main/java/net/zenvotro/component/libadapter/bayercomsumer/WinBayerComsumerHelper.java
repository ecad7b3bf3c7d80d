/*
 * Reaches classes of an optional consumer module by fully qualified name, so this adapter builds
 * without depending on that module. Two lookups return activity classes, or null when the class is
 * absent. uploadAllGlucose invokes a static upload method on a store class and passes the callback
 * and context straight through. Failures are logged with the exception message rather than thrown.
 */
package net.zenvotro.component.libadapter.bayercomsumer;

import android.content.Context;

import java.lang.reflect.Method;

import net.zenvotro.winbase.callback2.BooleanCallback;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinBayerComsumerHelper extends BaseHelper {
	private static final String TAG = WinBayerComsumerHelper.class.getSimpleName();
	
    public static Class<?> getBayerDoctorDetailActivity() {
        Class<?> ret = null;
        try {
            ret = (Class<?>) Class.forName("bayerconsumer.net.zenvotro.wincrm.frame.bayerconsumer.BayerDoctorDetailActivity");
        } catch (ClassNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return ret;
    }
    
    /**
     * Catches every Exception, including an InvocationTargetException wrapping a failure inside
     * the upload, and only logs it. This method never calls cb itself, so cb is called only if the
     * target calls it.
     */
    public static void uploadAllGlucose(BooleanCallback cb, Context ctx) {
    	try {
			Class<?> cls = (Class<?>) Class.forName("bayerconsumer.net.zenvotro.wincrm.frame.bayerconsumer.utils.GlucoseStoreMgr");
			if (cls != null) {
				Method imethod = cls.getMethod("uploadAllGlucose", BooleanCallback.class, Context.class);
				imethod.invoke(null, cb, ctx);
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
    }
    
	public static Class<?> getLoginActivity() {
		Class<?> ret = null;

		try {
			ret = (Class<Object>) Class.forName("bayerconsumer.net.zenvotro.wincrm.frame.membermgr.sign.FC_2140_BayerConsumerLoginActivity");
		} catch (ClassNotFoundException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return ret;
	}
}
