/*
 * Stores a phone number and an upload flag in one preferences file, and sends the number with the
 * Wi-Fi MAC to a CGI endpoint. It also schedules one-time batches of evening and noon reminder
 * alarms, each guarded by a flag kept in a second preferences file. saveAndUploadNumber stores the
 * number and then calls uploadMobileNumber, which reads the number back from the preference rather
 * than taking it as an argument. The static preference fields are built from WinCRMApp's context
 * when the class loads, so that context must exist before any member here is used.
 */
package net.zenvotro.wincrm.frame.ams;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.store.BooleanPrefValue;
import net.zenvotro.winbase.store.IntPrefValue;
import net.zenvotro.winbase.store.StringPrefValue;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.alarm.AlarmScheduler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AmsNotifier {

    private static Context appContext() {
        return WinCRMApp.getAppContext();
    }

    private static String getStringRes(int id) {
        Resources r = appContext().getResources();
        return r.getString(id);
    }

    //pod手机号码设置标志(number;flag)
    private static SharedPreferences phoneFlagPrefs = appContext().getSharedPreferences("ams_phone_flag", Context.MODE_PRIVATE);

    /**
     * Upload state of phoneNumber: 0 until an upload starts, 1 once a non-empty number is being
     * sent, and 2 after the request returns a non-null result.
     */
    public static final IntPrefValue phoneSetFlag = new IntPrefValue(phoneFlagPrefs, "phone.set.flag", 0);
    public static final StringPrefValue phoneNumber = new StringPrefValue(phoneFlagPrefs, "phone.set.number", "");

    private static SharedPreferences notifyPrefs = appContext().getSharedPreferences("ams_notifies", Context.MODE_PRIVATE);

    private static BooleanPrefValue notifyEveningFlag = new BooleanPrefValue(notifyPrefs, "ams_notify_3", false);
    private static BooleanPrefValue notifyNoonFlag = new BooleanPrefValue(notifyPrefs, "ams_notify_1201", false);

    public static void scheduleNotifies(Context context) {
        scheduleEveningNotify(context);
        scheduleNoonNotify(context);
    }

    public static void saveAndUploadNumber(Context context, String number) {
        phoneNumber.setValue(number);
        uploadMobileNumber(context);
    }

    public static void uploadMobileNumber(Context context) {
        String number = phoneNumber.get();
        // An empty stored number sends nothing and leaves phoneSetFlag unchanged.
        if (!TextUtils.isEmpty(number)) {
            // save flag
            phoneSetFlag.setValue(1);
            List<NameValuePair> l = new ArrayList<NameValuePair>();
            l.add(new BasicNameValuePair("mobilenum", number));
            l.add(new BasicNameValuePair("mac", getMacAddress2(context)));
            WifiHelper.sendCgiRequest("setmobilenum.cgi", null, l, new WifiHelper.ResultCallback() {
                @Override
                public void onResult(String res) {
                    // A null result leaves the flag at 1; any non-null reply counts as success and
                    // triggers reportDeviceInfo.
                    if (res != null) {
                        //upload success
                        phoneSetFlag.setValue(2);
                        WifiHelper.reportDeviceInfo();
                    }
                }
            });
        }
    }

    private static void scheduleEveningNotify(Context context) {
        // The flag is written before the alarms are set, so this batch is scheduled at most once
        // for as long as these preferences keep the flag.
        if (!notifyEveningFlag.resolve(false)) {
            notifyEveningFlag.setValue(true);
            // Only hour and minute are overwritten, so seconds and milliseconds keep the current
            // time's values. If 20:00 has already passed, the first alarm moves to tomorrow:
            // called at 21:15, the alarms fall at 20:00 on each of the next three days.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 20);
            c.set(Calendar.MINUTE, 0);
            if (c.getTimeInMillis() < System.currentTimeMillis()) {
                c.add(Calendar.DATE, 1);
            }
            for (int i = 0; i < 3; ++i) {
                AlarmScheduler.scheduleAlarm(c.getTimeInMillis(), c.getTimeInMillis(), getStringRes(R.string.ams_notify_20));
                c.add(Calendar.DATE, 1);
            }
        }
    }

    private static void scheduleNoonNotify(Context context) {
        if (!notifyNoonFlag.resolve(false)) {
            notifyNoonFlag.setValue(true);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            if (c.getTimeInMillis() < System.currentTimeMillis()) {
                c.add(Calendar.DATE, 1);
            }
            // This is a fixed end moment, and the loop adds one noon alarm per day while the alarm
            // time is before it. If the first noon is already past this end, no alarm is set, yet
            // the flag stays true.
            Calendar e = Calendar.getInstance();
            e.set(Calendar.YEAR, 2013);
            e.set(Calendar.MONTH, Calendar.DECEMBER);
            e.set(Calendar.DATE, 1);
            e.set(Calendar.HOUR_OF_DAY, 0);
            e.set(Calendar.MINUTE, 0);
            while (c.getTimeInMillis() < e.getTimeInMillis()) {
                AlarmScheduler.scheduleAlarm(c.getTimeInMillis(), c.getTimeInMillis(), getStringRes(R.string.ams_notify_12));
                c.add(Calendar.DATE, 1);
            }
        }
    }

    private static String getMacAddress2(Context context){
        // Reads the MAC from the current Wi-Fi connection info; this is the value sent as the
        // "mac" parameter.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
}
