/*
 * Activates a member by sending an SMS to the channel's SMS server number. The message carries the
 * box phone name, an encoded device id and the chosen city code. Activation is enabled only after
 * a city is picked: the city button loads the area list, builds province and city lists, and shows
 * a picker whose listener stores the city code. sendSms tags its send-status intent with a random
 * token, and SmsSendStatusReceiver acts only on a broadcast carrying that same token; on success
 * it marks the member activated and opens main. onCreate also starts an anonymous login and goes
 * to main when the member is already activated or no box is ready.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.widget.SelectionData;
import net.zenvotro.component.widget.dialog.SubAddressPickerDialog;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.login.AnonymousLogin;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.winbase.util.KeyboardUtil;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.AreaResponse;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.ImageLoader;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi;

/**
 * 会员激活
 */
public class FC_2133_LoginActivity extends WinStatBaseActivity implements View.OnClickListener, AnonymousLogin.LoginCallback, AddressPickerListener {

    /**
     * Registered in initViews and unregistered in onDestroy. It handles only broadcasts with the
     * send action and the token from the latest sendSms, so stale or unrelated broadcasts are
     * ignored. getResultCode carries the SMS send status.
     */
    public class SmsSendStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("net.zenvotro.action.ACTION_SEND_EVENT".equals(actionName)
                    && sendToken != null && sendToken.equals(intent.getStringExtra("token"))) {
                dismissProgress();
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // 短信已成功发送
                        PreferenceStore.putBoolean(activity, "crm_if_acitivate", true);
                        PreferenceStore.putString(activity, userKey, phone);
                        PreferenceStore.putBoolean(activity, "isconnectedtobox", true);
                        gotoMain();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        ToastHelper.showMessage(activity,R.string.please_input_phone_num_again);
                        // 发送失败
                        break;
                    // Any other result code only closes the progress dialog, which was already
                    // dismissed above, and shows no message.
                    default:
                }
            }
        }
    }

    private Activity activity;
    private Button callButton;
    private Button activationButton;
    private Button cityButton;
    private String phone;
    private String appId;
    private SmsSendStatusReceiver smsReceiver = new SmsSendStatusReceiver();
    /**
     * Static, so every instance of this activity shares it; showProgress replaces it on each call.
     */
    private static ProgressDialog progressDialog;
    private BoxManager accountInfo;
    private String userKey = "";
    /**
     * Starts false, so the activation button stays disabled until onAddressPicked enables it.
     */
    private boolean activationEnabled = false;
    /**
     * Token of the most recent SMS request. It is null until sendSms runs, and while it is null
     * the receiver ignores every broadcast.
     */
    private String sendToken;

    /**
     * Splits sms into parts and sends each one with the same sent and delivered PendingIntents.
     * FLAG_UPDATE_CURRENT makes the existing sent PendingIntent carry the newest token. setPackage
     * limits the sent broadcast to this app.
     */
    private void sendSms(String number, String sms) {
        KeyboardUtil.hideSoftKeyboard(activity);

        SmsManager smsManager = SmsManager.getDefault();
        Intent sendIntent = new Intent();
        sendIntent.setAction("net.zenvotro.action.ACTION_SEND_EVENT");
        sendIntent.setPackage(getPackageName());
        // A fresh token on every send, so a status broadcast from an earlier send no longer
        // matches.
        sendToken = Long.toString(new SecureRandom().nextLong());
        sendIntent.putExtra("token", sendToken);
        PendingIntent sendPending = PendingIntent.getBroadcast(this, 0,
                sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent deliverIntent = new Intent();
        deliverIntent.setAction("net.zenvotro.action.ACTION_DELIVER_EVENT");
        PendingIntent deliverPending = PendingIntent.getBroadcast(this, 0,
                deliverIntent, 0);

        //把长短信拆分后逐条发送
        ArrayList<String> message = smsManager.divideMessage(sms);
        for (String text: message){
            // 参数:收信号码、短信中心(可传null)、内容、发送回执、送达回执
            smsManager.sendTextMessage(number, null, text, sendPending, deliverPending);
        }
    }

    private void initViews() {
        activity = this;

        callButton = (Button) findViewById(R.id.defaultcall);
        callButton.setOnClickListener(this);

        activationButton = (Button) findViewById(R.id.activation);
        activationButton.setOnClickListener(this);
        activationButton.setEnabled(activationEnabled);

        cityButton = (Button) findViewById(R.id.choose_city);
        cityButton.setOnClickListener(this);

        // The encoded device id becomes the second dot-separated field of the activation SMS.
        appId = AppContext.Encoder.encode(DeviceInfo.getDeviceId(this));

        registerReceiver(smsReceiver, new IntentFilter("net.zenvotro.action.ACTION_SEND_EVENT"));

        accountInfo = BoxManager.getInstance(activity);
    }

    /**
     * Goes to main if the member is already activated. Otherwise phone is taken from the box name
     * when the box is ready, and the activity goes to main when it is not.
     */
    private void checkActivation() {
        boolean activ = PreferenceStore.getBooleanOr(activity, "crm_if_acitivate", false);

        if (activ) {
            gotoMain();
        }

        if (accountInfo.isBoxReady()) {
            phone = accountInfo.getBoxName();
        } else {
            gotoMain();
        }
    }

    private void gotoMain() {
        Logger.timeTraceInMain();
        Intent mainIntent = ResourceBase.getMainIntent(activity);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure(int code, String error) {

    }

    /**
     * Saves city.getName() as the city code. showCityDialog puts each entry's code into City.name,
     * so the saved value is the area code. The button shows the province name.
     */
    @Override
    public void onAddressPicked(Province province, City city) {
        PreferenceStore.setCityCode(city.getName());

        cityButton.setText(province.getName());

        activationEnabled = true;

        activationButton.setEnabled(activationEnabled);
    }

    /**
     * Builds parallel lists for the picker. Each enabled area adds one Province and, at the same
     * index, the list of its cities whose value is "1". Disabled areas are skipped entirely, which
     * keeps both lists the same length.
     */
    public void  showCityDialog(AreaResponse response) {
        List<Province> provinceList = new ArrayList<Province>();
        List<List<City>> cityList = new ArrayList<>();

        for(int i = 0; i < response.areas.size(); i++) {
            if (response.areas.get(i).isEnabled()) {
                Province province = new Province();
                province.setName(response.areas.get(i).name);
                province.setCode(response.areas.get(i).code);
                provinceList.add(province);
            } else {
                continue;
            }

            List<SelectionData> arr = response.areas.get(i).cities;
            List<City> cl = new ArrayList<City>();
            for (int j = 0; j < arr.size(); j++) {
                if (arr.get(j).value.equals("1")) {
                    City city = new City();
                    // The city name gets the entry's code and the city code gets its name, which
                    // is why onAddressPicked reads getName() as the code.
                    city.setName(arr.get(j).code);
                    city.setCode(arr.get(j).name);
                    cl.add(city);
                }
            }
            cityList.add(cl);
        }

        SubAddressPickerDialog subAddressPickerDialog = new SubAddressPickerDialog(activity, provinceList, cityList);
        subAddressPickerDialog.setListener(this);
        subAddressPickerDialog.show();
    }

    public void showProgress() {
        progressDialog = ProgressDialog.show(this, null,
                this.getResources().getString(R.string.download_item_loading_msg), true, true);
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        String sms;
        String call;
        switch (v.getId()) {
            case R.id.defaultcall:
                WinStatUtils.addEvent(activity, "FC_SMSActivation_Activate", getString(R.string.send_message));
                // Both buttons build the same text: the sms_content string, then phone, appId and
                // the stored city code joined by dots. For example, phone 13800000000 gives prefix
                // + "13800000000." + appId + "." + city. It is sent only if phone passes
                // InputValidator.
                sms = getString(R.string.sms_content) + phone + "." + appId + "." + PreferenceStore.getCityCode() + "";

                call = ChannelConfig.getInstance(this).getSmsServerNumber();

                if (InputValidator.isValidPhone(phone)) {
                    //请求发送短信
                    sendSms(call, sms);
                    // Progress is shown right after sending, and the receiver dismisses it once
                    // the send status arrives.
                    showProgress();
                } else {
                    ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
                }
                break;
            case R.id.activation:
                WinStatUtils.addEvent(activity, "FC_SMSActivation_Activate", getString(R.string.send_message));
                sms = activity.getString(R.string.sms_content) + phone + "." + appId + "." + PreferenceStore.getCityCode() + "";
                call = ChannelConfig.getInstance(this).getSmsServerNumber();

                if (InputValidator.isValidPhone(phone)) {
                    //请求发送短信
                    sendSms(call, sms);
                    showProgress();
                } else {
                    ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
                }
                break;
            case R.id.choose_city:
                showProgress();
                // Handles the asynchronous area result: errorCode 0 opens the picker, and anything
                // else shows a network-error toast.
                SeckillApi.ResultCallback resultCallBack = new SeckillApi.ResultCallback() {
                    @Override
                    public void onResult(int reqId, Object data) {
                        dismissProgress();
                        AreaResponse areaResponse = (AreaResponse)data;
                        if (areaResponse.errorCode == 0) {
                            showCityDialog(areaResponse);
                        } else {
                            ToastHelper.showMessage(activity, getString(R.string.server_err_nw_failed));
                        }
                    }
                };

                // loadItemConfig may return a response at once. If it succeeds and has areas, the
                // picker opens immediately; otherwise the progress dialog stays up until the
                // callback runs.
                AreaResponse areaResponse = ImageLoader.loadItemConfig(resultCallBack);
                if(areaResponse != null && areaResponse.areas != null && areaResponse.success) {
                    dismissProgress();
                    showCityDialog(areaResponse);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2133_registeruser);
        setPageInfoWithExtra("FC_SMSActivation", null, null, getString(R.string.SMS_activation));
        initViews();
        // Anonymous login starts before the activation check; its success and failure callbacks
        // here do nothing.
        new AnonymousLogin(this, this).login();
        // Runs last because it reads accountInfo, which initViews sets, and because it may leave
        // the screen right away.
        checkActivation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initViews.
        unregisterReceiver(smsReceiver);
    }
}
