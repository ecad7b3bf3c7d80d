/*
 * Drives an optional beacon SDK through reflection on class names, so the app runs whether or not
 * the SDK is bundled. The configuration flags ENABLE_BEACON_ATTENDANCE and ENABLE_INDOOR_NAVI are
 * read from ConfigProperties and compared with "1". They decide which of the attendance and indoor
 * navigation services winBeaconInit configures and starts, and which ones stopServices stops. Both
 * starting and stopping send an explicit Intent whose action string comes from static getters on
 * IndoorNaviInfoCenter. Initialisation ends by scheduling a fast-scan broadcast one second later
 * on a shared queue handler, carried by DelayedBroadcast.
 */
package net.zenvotro.component.libadapter.winbeacon;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.R;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.UtilsThread;

public class WinBeaconHelper extends BaseHelper {
    private static final String TAG = WinBeaconHelper.class.getSimpleName();

    /**
     * Returns true only when the SDK class exists and its isBleSupported(Context) call answers
     * true. Any failure is caught and yields false, including a missing class or a null result,
     * because the unboxing into rslt happens inside the try.
     */
    public static boolean isBleSupportted(Context context){
        boolean rslt = false;
		try {
			Class<?> clazz = Class.forName("net.zenvotro.winbeacon.sdk.WinBeaconManager");
			Method method = clazz.getMethod("isBleSupported", Context.class);
			rslt = (Boolean) method.invoke(null, context);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
        return rslt;
    }

    /**
     * Stops each enabled service by calling startService with a stop action, not by calling
     * stopService. A flag that is missing or holds anything other than "1" skips that service, and
     * a failure in one block is logged without preventing the other.
     */
    public static void stopServices(Context ctx) {
        Intent intent = new Intent();
		if ("1".equals(ConfigProperties.getInstance().getProperty("ENABLE_BEACON_ATTENDANCE"))) {
			try {
				Class<?> serviceCls = 
						Class.forName("net.zenvotro.winbeacon.attendance.BeaconAttendanceService");
				intent.setClass(ctx, serviceCls);
				Class<?> naviInfoCenterCls = 
						Class.forName("net.zenvotro.winbeacon.indoornavi.IndoorNaviInfoCenter");
				Method getStopActionMethod = 
						naviInfoCenterCls.getMethod("getBeaconAttendanceServiceStopAction", 
								Context.class);
				String stopAction = (String) getStopActionMethod.invoke(null, ctx);
				intent.setAction(stopAction);
		        ctx.startService(intent);
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
		// The same Intent object is reused here, so the component and action set in the block
		// above are overwritten before this second startService.
		if ("1".equals(ConfigProperties.getInstance().getProperty("ENABLE_INDOOR_NAVI"))) {
			try {
				Class<?> serviceCls = 
						Class.forName("net.zenvotro.winbeacon.indoornavi.IndoorNaviDetectService");
                intent.setClass(ctx, serviceCls);
                Class<?> naviInfoCenterCls = 
						Class.forName("net.zenvotro.winbeacon.indoornavi.IndoorNaviInfoCenter");
                Method getStopActionMethod = 
						naviInfoCenterCls.getMethod("getIndoorServiceStopAction", Context.class);
                String stopAction = (String) getStopActionMethod.invoke(null, ctx);
                intent.setAction(stopAction);
                ctx.startService(intent);
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Needs a Context that can start services and send broadcasts. Everything depends on
	 * IndoorNaviInfoCenter: if that class is absent, the outer catch prints the stack trace and
	 * nothing is configured or started.
	 */
	public static void winBeaconInit(Context ctx) {
		Logger.traceArgs(TAG, "winBeaconInit");
		
		Class<?> naviInfoCenterCls;
		String enableAttendance = 
				ConfigProperties.getInstance().getProperty("ENABLE_BEACON_ATTENDANCE");
		String enableIndoorNavi = 
				ConfigProperties.getInstance().getProperty("ENABLE_INDOOR_NAVI");
		try {
			naviInfoCenterCls = 
					Class.forName("net.zenvotro.winbeacon.indoornavi.IndoorNaviInfoCenter");
			// The settings and service starts happen only when at least one of the two flags is
			// "1".
			if ("1".equals(enableAttendance) || "1".equals(enableIndoorNavi)) {
				String uuids = 
						ConfigProperties.getInstance().getProperty("BEACON_REGIONS");
				if (!TextUtils.isEmpty(uuids)) {
					// Regions are separated by semicolons. For example, "A;B;" gives {"A","B"}
					// because split drops trailing empty strings, while "A;;B" keeps an empty
					// middle entry. An empty or absent property skips setListenUUIDs entirely.
					String[] array = uuids.split(";");
					try {
						Method setListenUUIDsMethod = 
								naviInfoCenterCls.getMethod("setListenUUIDs", 
										Context.class, String[].class);
						setListenUUIDsMethod.invoke(null, ctx, array);
					} catch (NoSuchMethodException e) {
						Logger.timeTraceArgs(TAG, e.getMessage());
					} catch (IllegalArgumentException e) {
						Logger.timeTraceArgs(TAG, e.getMessage());
					} catch (IllegalAccessException e) {
						Logger.timeTraceArgs(TAG, e.getMessage());
					} catch (InvocationTargetException e) {
						Logger.timeTraceArgs(TAG, e.getMessage());
					}
				}
				// winBeacon 相关默认管理
				// 1. 设置通知显示的icon
				try {
					Method setNotificationLargeIconMethod = 
							naviInfoCenterCls.getMethod("setNotificationLargeIcon", 
									Context.class, int.class);
					int rId = ResourceIds.getDrawableId("ic_launcher");
					// An id of 0 means ResourceIds found no drawable of that name, so the setter
					// is not called at all.
					if (rId != 0) {
						setNotificationLargeIconMethod.invoke(null, ctx, rId);
					}
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				// 2. 设置通知显示的icon
				try {
					Method setNotificationIconMethod = 
							naviInfoCenterCls.getMethod("setNotificationIcon", 
									Context.class, int.class);
					int rId = ResourceIds.getDrawableId("ic_launcher");
					setNotificationIconMethod.invoke(null, ctx, R.drawable.ic_launcher);
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				
				// 3. 设置后台消息点击后的跳转的activity
				try {
					Method setBackgroundJumpActivityMethod = 
							naviInfoCenterCls.getMethod("setBackgroundJumpActivity", 
									Context.class, Class.class);
					// Class.forName throws ClassNotFoundException, which none of these catches
					// handle. A missing activity class therefore jumps to the outer catch and
					// skips every later step, including starting the services; the same holds for
					// steps 4 and 5.
					Class<?> activityCls = 
							Class.forName("net.zenvotro.wincrm.frame.winbeacon.NotificationActivity");
					setBackgroundJumpActivityMethod.invoke(null, ctx, activityCls);
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				
				// 4. 设置登录的activity
				try {
					Method setLoginActivityMethod = 
							naviInfoCenterCls.getMethod("setLoginActivity", 
									Context.class, Class.class);
					Class<?> loginCls = 
							Class.forName("net.zenvotro.wincrm.frame.membermgr.sign.FC_2137_UserPhoneEmail_LoginActivity");
					setLoginActivityMethod.invoke(null, ctx, loginCls);
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				// 5. 设置前台中断提示点击后跳转的activity
				try {
					Method setForegroundJumpActivityMethod = 
							naviInfoCenterCls.getMethod("setForegroundJumpActivity", 
									Context.class, Class.class);
					// Both activity classes are loaded before the channel check, so if either one
					// is missing the rest of init is aborted through the outer catch.
					Class<?> rootTreeCls = 
							Class.forName("net.zenvotro.wincrm.frame.winbeacon.IndoorNaviJumpToRootTreeActivity");
					Class<?> publicTreeCls = 
							Class.forName("net.zenvotro.wincrm.frame.winbeacon.IndoorNaviJumpToPublicTreeActivity");
					// When ChannelChecks.isC4() is true the root-tree activity is registered,
					// otherwise the public-tree one. The indoor service start below uses the same
					// check to decide whether to add its jump mode extra.
					if (ChannelChecks.isC4()) {
						setForegroundJumpActivityMethod.invoke(null, ctx, rootTreeCls);
					} else {
						setForegroundJumpActivityMethod.invoke(null, ctx, publicTreeCls);
					}
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				// 6. ble不支持提示语
				try {
					Method setMethod = 
							naviInfoCenterCls.getMethod("setNotSupportWarningMessage", 
									Context.class, int.class);
					// Passes the string resource id from this module's R rather than resolved
					// text.
					setMethod.invoke(null, ctx, R.string.ibeacon_ble_not_support);
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
				
				// The services are started only after all the settings above have been applied.
				// Each start catches every Exception, so a failure here is logged and does not
				// stop the other service or the fast-scan step.
				if ("1".equals(enableAttendance)) {
					try {
						Method getServiceStartActionMethod = 
								naviInfoCenterCls.getMethod("getBeaconAttendanceServiceStartAction", Context.class);
						String serviceAction = 
								(String) getServiceStartActionMethod.invoke(null, ctx);
				        // The action comes from IndoorNaviInfoCenter, and setClass below makes the
				        // Intent explicit to the SDK service class.
				        Intent serviceIntent = new Intent(serviceAction);
				        Class<?> serviceCls = 
								Class.forName("net.zenvotro.winbeacon.attendance.BeaconAttendanceService");
				        serviceIntent.setClass(ctx, serviceCls);
				        ctx.startService(serviceIntent);
				        Logger.traceArgs(TAG, "winBeaconInit 启动考勤服务");
					} catch (Exception e) {
						Logger.timeTraceArgs(e.getMessage());
					}
				}
				if ("1".equals(enableIndoorNavi)) {
					try {
						Method getServiceStartActionMethod = 
								naviInfoCenterCls.getMethod("getIndoorServiceStartAction", Context.class);
						String serviceAction = 
								(String) getServiceStartActionMethod.invoke(null, ctx);
				        Intent serviceIntent = new Intent(serviceAction);
				        Class<?> serviceCls = 
								Class.forName("net.zenvotro.winbeacon.indoornavi.IndoorNaviDetectService");
				        serviceIntent.setClass(ctx, serviceCls);
				        if (ChannelChecks.isC4()) {
							// c4情况跳转到根结点
							serviceIntent.putExtra("IndoorNaviJumpMode", "ROOT_TREE");
						} 
				        ctx.startService(serviceIntent);
				        Logger.traceArgs(TAG, "winBeaconInit 启动室内导航服务");
					} catch (Exception e) {
						Logger.timeTraceArgs(e.getMessage());
					}
				}
			} else {
				Logger.traceArgs(TAG, "不启动beacon");
			}
			// 延迟1秒发送快速扫描广播
			if ("1".equals(ConfigProperties.getInstance().getProperty("ENABLE_INDOOR_NAVI"))) {
				try {
					Method getServiceRestartActionMethod = 
							naviInfoCenterCls.getMethod("getIndoorServiceFastScanAction", Context.class);
					String restartAction = 
							(String) getServiceRestartActionMethod.invoke(null, ctx);
					Intent intent = new Intent(restartAction);
					DelayedBroadcast bc = new DelayedBroadcast(ctx, intent);
					// Scheduled 1000 ms ahead on the handler returned by
					// UtilsThread.getQueueHandler(); winBeaconInit returns without waiting for it.
					UtilsThread.getQueueHandler().postDelayed(bc, 1000);
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (InvocationTargetException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				} catch (NoSuchMethodException e) {
					Logger.timeTraceArgs(e.getMessage());
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runnable that sends one broadcast when it runs. It keeps only weak references, so a pending
	 * post does not hold the Context or Intent in memory. If either has been collected by the time
	 * run() executes, nothing is sent.
	 */
	static class DelayedBroadcast implements Runnable {
		private WeakReference<Context> contextRef;
		private WeakReference<Intent> intentRef;

		public DelayedBroadcast(Context context, Intent intent) {
			contextRef = new WeakReference<Context>(context);
			intentRef = new WeakReference<Intent>(intent);
		}

		@Override
		public void run() {
			Intent intent = intentRef.get();
			Context context = contextRef.get();
			if (context != null && intent != null) {
				context.sendBroadcast(intent);
			}
		}
	}
}
