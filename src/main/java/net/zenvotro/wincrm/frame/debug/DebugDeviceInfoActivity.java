/*
 * Collects device details for a debug screen: identity, locale, Wi-Fi and DHCP addresses, storage
 * and memory, model, Android release and CPU. Each value is shown in its view, and most of them
 * are also copied into one LogUpload.DeviceInfo record. onCreate fills that record through
 * showDeviceInfo before setupSubmitButton wires the submit button, which sends the record with
 * LogUpload.sendForced. The upload result comes back as a MSG_SUCCESS or MSG_FAILED code posted to
 * a Handler on the main thread, which shows the matching toast.
 */
package net.zenvotro.wincrm.frame.debug;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Locale;

import net.zenvotro.component.protocol.award.LogUpload;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

/**
 * 调测硬件信息
 */
public class DebugDeviceInfoActivity extends WinStatBaseActivity {

    /**
     * Replaced with a new instance on each submit press.
     */
    private LogUpload logUpload;
    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper.
     */
    private Handler messageHandler = new DeviceInfoHandler(this);
    /**
     * Filled by showDeviceInfo and read when the submit button is pressed.
     */
    private LogUpload.DeviceInfo deviceReportData;

    /**
     * Holds only a weak reference, so a finished activity can be collected; messages that arrive
     * after that are dropped.
     */
    private static class DeviceInfoHandler extends Handler {

        private final WeakReference<DebugDeviceInfoActivity> activityRef;

        public DeviceInfoHandler(DebugDeviceInfoActivity activity) {
            activityRef = new WeakReference<DebugDeviceInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugDeviceInfoActivity theActivity = activityRef.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case MSG_SUCCESS:
                        ToastHelper.showMessage(theActivity, R.string.dbg_upload_success);
                        break;
                    case MSG_FAILED:
                        ToastHelper.showMessage(theActivity, R.string.dbg_upload_failed);
                        break;
                }
            }
        }
    }

    /**
     * Codes in msg.what passed from the upload callback to DeviceInfoHandler.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILED = 1;

    /** 转换存储空间的B为G */
    private String formatGigabytes(String remindSpace) {
        // Divides bytes by 1024 three times; each division by a power of two ends in a finite
        // decimal, so BigDecimal.divide without a scale cannot throw. The result is rounded up to
        // two decimals: 1610612736 gives "1.5G", and 1073741825 gives 1.0000000009, which becomes
        // "1.01G". Input that is not a decimal number makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal divisor = new BigDecimal("1024");
        BigDecimal bData = new BigDecimal(remindSpace);
        bData = bData.divide(divisor);
        bData = bData.divide(divisor);
        bData = bData.divide(divisor);
        double convert2Gigabytes = Double.valueOf(bData.toString());
        // Math.ceil on hundredths always rounds up, never down; 0 bytes gives "0.0G".
        double gigabytes = Math.ceil(convert2Gigabytes * 100) / 100;
        return String.valueOf(gigabytes) + "G";
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugDeviceInfoActivity.this.finish();
            }
        });
        titleBar.setTitle(this.getString(R.string.dbg_hardware_info));
    }

    /**
     * Fills deviceReportData while setting the screen; the gateway, DNS, netmask and CPU values
     * are shown only and are not put into the record.
     */
    private void showDeviceInfo() {
        deviceReportData =  new LogUpload.DeviceInfo();

        // 手机唯一标示
        String deviceID = DeviceInfo.getDeviceId(this);
        setTextById(R.id.debug_device_id, deviceID);
        // getDeviceId is called a second time for the record rather than reusing deviceID.
        deviceReportData.setIdentity(DeviceInfo.getDeviceId(this));

        // 本地语言和地区
        StringBuilder localeValue = new StringBuilder(64);
        String languageZH = Locale.getDefault().getDisplayLanguage();
        String languageEN = Locale.getDefault().getLanguage();
        String countryZH = Locale.getDefault().getDisplayCountry();
        String countryEN = Locale.getDefault().getCountry();
        // For a default locale of English (United States) this gives "en/US(English/United
        // States)"; the display names are written in the default locale's own language.
        localeValue.append(languageEN).append("/").append(countryEN)
                .append("(").append(languageZH).append("/").append(countryZH)
                .append(")");
        setTextById(R.id.debug_lang, localeValue.toString());
        deviceReportData.setLang(localeValue.toString());

        // Ip地址
        String localIp = "";
        String gatewayIp = "";
        String dns1Address = "";
        String dns2Address = "";
        String netmask = "";

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // If no WifiInfo is available, the IP shown and reported stays empty.
        if (wifiInfo != null) {
            //获取SSID
            wifiInfo.getSSID();
            //获取Mac地址
            wifiInfo.getMacAddress();
            //获取IP地址
            localIp = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        }

        setTextById(R.id.debug_ip, localIp);
        deviceReportData.setIpAddress(localIp);

        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // formatIpAddress turns each packed int into dotted form; without DHCP info all four
        // values stay empty, so the DNS view shows just "/".
        if (dhcp != null) {
            dns1Address = Formatter.formatIpAddress(dhcp.dns1);
            dns2Address = Formatter.formatIpAddress(dhcp.dns2);
            gatewayIp = Formatter.formatIpAddress(dhcp.gateway);
            netmask = Formatter.formatIpAddress(dhcp.netmask);
        }

        setTextById(R.id.debug_gateway, gatewayIp);
        setTextById(R.id.debug_dns_server, dns1Address + "/" + dns2Address);
        setTextById(R.id.debug_net_mask, netmask);

        // ROM/RAM空间
        DeviceInfo deviceInfo = new DeviceInfo(this);
        StringBuilder builder = new StringBuilder();
        // Totals are appended as DeviceInfo returns them, while the available amounts go through
        // formatGigabytes; the whole four-line text is stored as the remind space.
        builder.append("romsize:")
               .append(deviceInfo.getTotalStorage())
               .append("\n")
               .append("ramsize:")
               .append(deviceInfo.getTotalMemory())
               .append("\n")
               .append("freeRom:")
               .append(formatGigabytes(String.valueOf(deviceInfo.getAvailableStorage())))
               .append("\n")
               .append("freeRam:")
               .append(formatGigabytes(String.valueOf(deviceInfo.getAvailableMemory())));
        setTextById(R.id.debug_storeinfo, builder.toString());
        deviceReportData.setRemindSpace(builder.toString());

        // 手机型号/android版本
        String mobileModel = DeviceInfo.getModel();
        String androidMajor = Build.VERSION.RELEASE;
        setTextById(R.id.debug_mobile_modle, mobileModel);
        setTextById(R.id.debug_mobile_release, androidMajor);
        deviceReportData.setDeviceType(mobileModel);
        deviceReportData.setOsVersion(androidMajor);

        // The CPU model is shown but not reported.
        String mobileCPU = DeviceInfo.getCpuModel();
        setTextById(R.id.debug_mobile_cpu, mobileCPU);
    }

    private void setupSubmitButton() {
        // 信息上报
        setClickListener(R.id.debug_app_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deviceReportData goes in the DeviceInfo position with the other record arguments
                // null, and a new LogUpload is built on each press.
                logUpload = new LogUpload(DebugDeviceInfoActivity.this, null, null, deviceReportData, null);
                logUpload.setListener(new BaseRequest.ProtocolListener() {
                    @Override
                    public void onProtocolResult(int error, ResponseParser parser, String msg) {
                        // Switches on parser.error: 0 shows success, 44601 shows failure, and any
                        // other code shows nothing.
                        switch (parser.error) {
                            case 0:
                                // 上报成功
                                Message successMsg = Message.obtain();
                                successMsg.what = MSG_SUCCESS;
                                messageHandler.sendMessage(successMsg);
                                break;
                            case 44601:
                                // 上报失败
                                Message failureMsg = Message.obtain();
                                failureMsg.what = MSG_FAILED;
                                messageHandler.sendMessage(failureMsg);
                                break;
                        }
                    }
                });
                logUpload.sendForced();
            }
        });
    }

    /**
     * Layout first, then the title, then showDeviceInfo, which creates deviceReportData before the
     * submit listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_debug_deviceinfo_layout);

        // 初始化标题
        initTitleBar();
        // 初始化硬件信息
        showDeviceInfo();
        // 初始化按钮事件
        setupSubmitButton();
    }
}
