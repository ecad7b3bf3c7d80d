/*
 * Appointment handler. execute posts to the main thread and reads the isconnectedtobox flag. A
 * false flag leads to a confirm dialog and then appointment(), which allows one successful request
 * per 24 hours, sends an AppointmentRequest behind a progress dialog and stores the success time.
 * A true flag leads to composing an SMS to the channel's server number. A blocked or failed
 * appointment shows a dialog that offers to call customer service, fetching the number once
 * through DeviceLocationRequest and caching it in preferences.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.DeviceLocationRequest;
import net.zenvotro.component.protocol.p3xx.AppointmentRequest;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillTimeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_APPOINTMENT extends LocalFCBase implements LocalFcHandler {
    
	/**
	 * Customer-service number, read from preferences or taken from the location response inside
	 * appointFailDialog's callbacks.
	 */
	private String                  mPhonenumber;
    /**
     * Holds the latest DeviceLocationRequest; appointment() declares a local of the same name for
     * its AppointmentRequest, which shadows this field.
     */
    private DeviceLocationRequest    mWinProtocol159;
    private static final int        code_create_daildialog    = 1;
    /**
     * One progress dialog shared by appointment() and the phone lookup; the show and hide methods
     * check it before acting.
     */
    private ProgressDialog          mProgressDialog;
    private static final String TAG = FC_APPOINTMENT.class.getSimpleName();
    /**
     * Preference key for the flag that chooses between the appointment dialog and the SMS dialog.
     */
    public static final String  isConectedToBox             = "isconnectedtobox";

    @Override
    public boolean execute(final Activity activity, TreeItem treeItem) {

        // The dialogs are built inside a main-thread post, so execute returns true before either
        // dialog appears.
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!PreferenceStore.getBoolean(activity, isConectedToBox)) {
                    MessageOptions options = new MessageOptions();
                    options.message = activity.getString(R.string.appointment);;
                    options.negativeCallback = new Runnable() {
                        @Override
                        public void run() {
                            // appointment() runs only when the negative button of this dialog is
                            // pressed.
                            appointment(activity);
                        }
                    };
                    DialogFactory.createMessageDialog(activity, options);
                } else {
                    MessageOptions options = new MessageOptions();
                    options.message = activity.getString(R.string.user_login);;
                    options.negativeCallback = new Runnable() {
                        @Override
                        public void run() {
                            String deviceId = DeviceInfo.getDeviceId(activity);
                            // The device id is encoded with AppContext.Encoder before it goes into
                            // the SMS text.
                            deviceId = AppContext.Encoder.encode(deviceId);
                            // The body is the sms_content text followed directly by a fixed number
                            // literal, then the encoded device id, the city code and the letter a,
                            // all joined by dots.
                            String content = activity.getString(R.string.sms_content) + "13800000000." + deviceId + '.' + PreferenceStore.getCityCode() + ".a";

                            // An ACTION_SENDTO intent with an smsto: URI opens a messaging app
                            // with the recipient filled in, and the sms_body extra supplies the
                            // text.
                            Uri smsToUri = Uri.parse("smsto:" + ChannelConfig.getInstance(activity).getSmsServerNumber());
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                            intent.putExtra("sms_body", content);
                            activity.startActivity(intent);
                            // The flag is set once the intent is handed off, whether or not the
                            // user actually sends the message.
                            PreferenceStore.putBoolean(activity, isConectedToBox, true);
                        }
                    };
                    DialogFactory.createMessageDialog(activity, options);
                }
            }
        });

        return true;
    }

    /**
     * Allows one appointment per 24 hours. The time of the last success is kept in preferences
     * under "appointtimemillis" as a long (an int cannot hold the milliseconds since 1970), and 0
     * means none has been made yet.
     */
    private void appointment(final Activity activity) {
        // The check and the later write both use this one named store, so they read and write the
        // same appointtimemillis key.
        final PreferenceStore store = new PreferenceStore(activity, "crm_common_setting");
        final long last_appointtime = store.getLong("appointtimemillis", 0);
        // now is captured before sending and is the value stored on success, so the 24-hour window
        // counts from when the request was made, not from when the reply arrived.
        final long now = Calendar.getInstance().getTime().getTime();
        // 距上次预约不足24小时
        if (!(last_appointtime == 0 || (now - last_appointtime) >= (24 * 60 * 60 * 1000))) {
            // Reached when a previous time exists and fewer than 86,400,000 ms have passed. For
            // example, a last success at 10:00 and now at 09:59 the next day gives 86,340,000 ms,
            // so the request is blocked; a clock set back makes the difference negative, which
            // blocks as well.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = activity.getResources().getString(R.string.appointmentout24);
                    appointFailDialog(activity, message);
                }
            });
            // Returns before any request or progress dialog, so a blocked attempt sends nothing.
            return;
        }

        String imei = DeviceInfo.getDeviceId(activity);
        // SeckillTimeInfo.houseName is a static field read at the moment the request is built.
        AppointmentRequest mWinProtocol159 = new AppointmentRequest(activity, imei,
                SeckillTimeInfo.houseName, PreferenceStore.getCityCode());
        mWinProtocol159.setListener(new ProtocolListener() {
            @Override
            public void onProtocolResult(int type, ResponseParser resParser, String resDescription) {
                // The progress dialog is hidden first on every result, success or failure.
                hideProgressDialog();
                if (resParser.error == 0) {
                    // Only a zero error records the time, so a failed request does not start the
                    // 24-hour wait.
                    store.putLong("appointtimemillis", now);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showMessage(activity, R.string.appointmentsuccess);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure shows two things: a toast with the message mapped from the
                            // error code, then the fail dialog.
                            ToastHelper.showMessage(activity, ErrorCodes.getErrorMessage(resParser.error));
                            String message = activity.getResources().getString(R.string.appointfail);
                            appointFailDialog(activity, message);
                        }
                    });
                }
            }
        });
        mWinProtocol159.send(true);
        showProgressDialog(activity);
    }

    /**
     * Shows message in a dialog whose negative callback leads to a customer-service call. The
     * number is read from preferences each time the button is pressed, so a number cached by an
     * earlier lookup is reused. When no number is stored, a DeviceLocationRequest fetches one,
     * caches its telephone field and opens the call dialog through ContactDialogTask. When a
     * number is stored, the call dialog opens at once.
     */
    private void appointFailDialog(final Activity activity, String message) {
        MessageOptions options = new MessageOptions();
        options.message = message;
        options.negativeCallback = new Runnable() {
            @Override
            public void run() {
                mPhonenumber = PreferenceStore.getString(activity, "sun100CustomerServicePhoneNum");
                if (TextUtils.isEmpty(mPhonenumber)) {
                    showProgressDialog(activity);
                    String imei = DeviceInfo.getDeviceId(activity);
                    // Assigns the field, so the most recent lookup request is the one kept.
                    mWinProtocol159 = new DeviceLocationRequest(activity, imei,
                            PreferenceStore.getCityCode());
                    mWinProtocol159.setListener(new ProtocolListener() {
                        @Override
                        public void onProtocolResult(int type, ResponseParser resParser,
                                String resDescription) {
                            hideProgressDialog();
                            if (resParser.error == 0) {
                                String content = resParser.content;
                                try {
                                    JSONObject obj = new JSONObject(content);
                                    // A response without a telephone key does nothing further:
                                    // nothing is cached, and no dialog or toast is shown.
                                    if (obj.has("telephone")) {
                                        mPhonenumber = obj.getString("telephone");
                                        PreferenceStore.putString(activity, "sun100CustomerServicePhoneNum",
                                                mPhonenumber);
                                        // Posted through ContactDialogTask, whose weak references
                                        // let the dialog be skipped if the activity or this
                                        // handler is gone by the time the UI thread runs it.
                                        activity.runOnUiThread(
                                                new ContactDialogTask(activity, FC_APPOINTMENT.this, mPhonenumber));
                                    }
                                } catch (JSONException ex) {
                                    Logger.timeTraceArgs(new String[] { TAG, ex.getMessage() });
                                }
                            } else {
                                // A non-zero error reuses the appointfail text as a toast.
                                ToastHelper.showMessage(activity, activity.getResources().getString(R.string.appointfail));
                            }
                        }
                    });
                    mWinProtocol159.send(true);
                } else {
                    createContactServiceDialog(activity, mPhonenumber);
                }
            }
        };
        DialogFactory.createMessageDialog(activity, options);

    }

    /**
     * Asks the user whether to call phoneNumber, with the number appended to the title.
     */
    private void createContactServiceDialog(final Activity activity, final String phoneNumber) {
        // A null or empty number returns without showing any dialog.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        String title = activity.getString(R.string.contact_customer_service) + phoneNumber;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.setPositiveButton(activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_CALL places the call directly and needs the CALL_PHONE
                        // permission; the cancel button only closes the dialog.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        NaviEngine.doJumpForward(activity, intent);
                    }
                });
        builder.create().show();
    }

    /**
     * Runnable for the UI thread that opens the call dialog, holding the activity and the handler
     * only through weak references.
     */
    private static class ContactDialogTask implements Runnable {
        private WeakReference<Activity> activityRef;
        private WeakReference<FC_APPOINTMENT> appointmentRef;
        private String phoneNumber;

        public ContactDialogTask(Activity activity, FC_APPOINTMENT obiectAppointment, String phoneNumber) {
            activityRef = new WeakReference<Activity>(activity);
            appointmentRef = new WeakReference<FC_APPOINTMENT>(obiectAppointment);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void run() {
            // When either referent has been collected, run shows nothing.
            Activity activity = activityRef != null ? activityRef.get() : null;
            FC_APPOINTMENT appointment = appointmentRef != null ? appointmentRef.get() : null;
            if (activity != null && appointment != null) {
                appointment.createContactServiceDialog(activity, phoneNumber);
            }
        }
    }

    /**
     * Dismisses only when a dialog exists and is showing; the reference is kept afterwards.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Creates a new dialog only when none exists or the previous one is no longer showing, so
     * repeated calls while waiting do not stack dialogs.
     */
    protected void showProgressDialog(Activity activity) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            // Shown with no title and the waiting message; the last two arguments make it
            // indeterminate and cancelable, so the back key can close it before a result arrives.
            mProgressDialog = ProgressDialog.show(
                    activity,
                    null,
                    activity.getString(R.string.start_activity_waiting),
                    true, true);
        }
    }

}
