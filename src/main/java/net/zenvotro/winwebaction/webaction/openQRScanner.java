/*
 * Opens a barcode scanner screen for a web page and returns the scanned text to it. Both entry
 * points end in openQRScanner(String, boolean). That method fills AdapterSettings, gets an intent
 * from WinScannerHelper and starts it for a result under request code 1003. onActivityResult
 * matches that code, reads the scan result and answers through mCallBackFunction when it is set,
 * otherwise through mCordovaCallback as a qrCode JSON object.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc 调取扫描，启动扫描Activity。
 * 
 */
public class openQRScanner extends BaseWebAction {

    private static final String TAG = openQRScanner.class.getSimpleName();
    /**
     * Pairs the scanner launch with onActivityResult, so both places must use this same value.
     */
    private static final int OPEN_QR_SCANNER_RESULT_CODE = 1003;

    public openQRScanner() {
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback) throws JSONException{

        // Cordova passes the app name as the first array element; getString throws JSONException
        // if it is missing.
        openQRScanner(args.getString(0), false);

        return true;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) throws JSONException{

        openQRScanner(param, callback);

        return true;
    }

    /**
     * 
     * @desc jsbridge方式调用时，从param里解析参数。
     */
    private void openQRScanner(String param, JsBridgeCallback callback) throws JSONException {

        JSONObject js = new JSONObject(param);
        // param must be a JSON object whose getInterfaceInfo array holds the app name at index 0,
        // for example {"getInterfaceInfo":["demo"]}.
        JSONArray jsarray = js.getJSONArray("getInterfaceInfo");
        String appName = jsarray.getString(0);

        boolean debug = false;
        openQRScanner(appName, debug);
    }

    public void openQRScanner(String appName, boolean debug) {

        AdapterSettings settings = new AdapterSettings();
        settings.appName = appName;
        settings.debug = debug;
        settings.enabled = true;
        settings.logEnabled = false;
        settings.sandbox = true;
        settings.channels = new ArrayList<>();

        // One-dimensional code types are added only when debug is true, and any of the three
        // channel checks picks the shorter simple list.
        if (settings.debug) {

            if (ChannelChecks.isRetailSaler()
                    || ChannelChecks.isRetailDealer()
                    || ChannelChecks.isMaternityStore()) {

                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
            } else {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
            }
        }

        // enabled is set to true just above, so QR code types are always appended after any 1D
        // types.
        if (settings.enabled) {
            settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
        }

        Intent intent = WinScannerHelper.getIntent(this.mActivity, settings, 2);
        // When the helper returns null, no scanner starts and no callback is made.
        if (intent != null) {
        	NaviEngine.doJumpForwardWithResult(this.mActivity, intent, OPEN_QR_SCANNER_RESULT_CODE);
        	this.mCordovaCallback.onFinish();
        }
    }
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode,Intent data) {
    	
    	
    	if (requestCode == OPEN_QR_SCANNER_RESULT_CODE) {
    		
    		// 获取活动的返回数据
    		String result = WinScannerHelper.getScanResult(data);
    	      
    		// A null or empty scan gives the jsbridge callback an empty string, and a null scan
    		// gives the Cordova callback {"qrCode":""}.
    		if(mCallBackFunction != null){
    			mCallBackFunction.onResult(TextUtils.isEmpty(result) ? "" : result);
    		}else if(mCordovaCallback != null){
    			
    			JSONObject json = new JSONObject();

    			try {
    				json.put("qrCode", result == null ? "" : result);
    			} catch (JSONException e) {
    				Logger.timeTraceArgs(TAG, e.getMessage());
    			}

    			mCordovaCallback.onObjectResult(json);
    		}
    		
    		// true marks this request code as handled; any other code returns false.
    		return true;
    	}

		return false;
    }
    
    
}
