/*
 * Holds static feature switches and timing values chosen by the app id that AppContext gives at
 * class load. The flavor checks compare that id with fixed names. isWifiAllowed inspects the
 * current Wi-Fi BSSID and falls back to BoxManager readiness. refreshCycleTime loads the cycle
 * time from a properties file in the logs directory.
 */
package net.zenvotro.winbase.feature;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;

public class CycleConfig {

	public static int retryCount = 10;
	public static int cycleTimeSeconds = 60;
	public static int cycleTimeoutMillis = 30000;

	private static final String productFlavor = AppContext.getAppId();
	public static final String configPath = StoragePaths.logsDir + "cycleconfig.properties";
	/**
	 * Starts at cycleTimeSeconds (60) and is replaced only by refreshCycleTime.
	 */
	public static int cycleTime = cycleTimeSeconds;

	/**
	 * setCycleEnabled does not change this field, because its parameter shadows the name; only
	 * Logger's switches change.
	 */
	public static boolean enabled = true;

	
	/**
	 * Turns logging, logcat capture and file logging on or off.
	 * @param enabled
	 */
	public static void setCycleEnabled(boolean enabled){
		Logger.setLoggingEnabled(enabled);
		Logger.setLogcatEnabled(enabled);
		Logger.setFileLogging(enabled);
	}
	

	public static boolean isColarOnWifi() {
		return isWifiAllowed() && "rfdscolar".equals(productFlavor);
	}


	/**
	 * Returns false when Wi-Fi is off or the BSSID matches neither check. An all-zero BSSID, or
	 * any exception such as a null BSSID, defers to box readiness; a BSSID with the fixed prefix
	 * returns true.
	 */
	public static boolean isWifiAllowed() {
		boolean result = false;
		try {
			WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi.isWifiEnabled()) {
				WifiInfo info = wifi.getConnectionInfo();
				String bssid = info.getBSSID();
				if (bssid.toLowerCase().equals("00:00:00:00:00:00")) {
					// BSSID not available: fall back to the box check
					result = BoxManager.getInstance(AppContext.getContext()).isBoxReady();
				} else if(bssid.toLowerCase().startsWith("9c:03:9e")) { 
					result = true;
				}
			}
		} catch (Exception e) {
			result = BoxManager.getInstance(AppContext.getContext()).isBoxReady();
		}
		return result;
	}

	public static boolean isRfdsFlavor() {
		return "rfdscolar".equals(productFlavor) || "rfdsmedical".equals(productFlavor) || "rfdspatient".equals(productFlavor) || "rfdsshxl".equals(productFlavor);
	}

	public static void applyColarLimit() {
		if ("rfdscolar".equals(productFlavor)) {
			WifiHelper.setBaseUrl(WifiHelper.httpsBaseUrl);
		}
		
	}

	/**
	 * Accepts the same five ids as isExtendedFlavor; isRfdsFlavor accepts all of them except
	 * rfdszytiga.
	 */
	public static boolean isSpecialFlavor() {
		return "rfdscolar".equals(productFlavor) || "rfdspatient".equals(productFlavor) || "rfdsmedical".equals(productFlavor) || "rfdszytiga".equals(productFlavor) || "rfdsshxl".equals(productFlavor);
	}

	public static void applyColarBufferSize() {
		if ("rfdscolar".equals(productFlavor)) {
			ActionNames.setBufferSize(10240);
		}
	}

	public static boolean isMedicalOnWifi() {
		if ("rfdscolar".equals(productFlavor) || "rfdsmedical".equals(productFlavor)) {
			return isWifiAllowed();
		} else {
			return false;
		}
	}

	public static boolean isColarFlavor() {
		return "rfdscolar".equals(productFlavor);
	}
	
	public static boolean isColarMode(){
		return "rfdscolar".equals(productFlavor);
	}

	public static boolean isColarEnabled(){
		return "rfdscolar".equals(productFlavor);
	}

	public static boolean isExtendedFlavor(){
		return "rfdscolar".equals(productFlavor) ||
				"rfdspatient".equals(productFlavor) ||
				"rfdsmedical".equals(productFlavor) ||
				"rfdszytiga".equals(productFlavor) || "rfdsshxl".equals(productFlavor);
	}
	
	public static boolean isLogEnabled(){
		return Logger.isLoggingEnabled();
	}
	
	/**
	 * Only the rfdscolar flavor reads the property; getOrSaveProperty is given "60" as the
	 * default, so a missing key sets cycleTime to 60, and a non-numeric stored value throws
	 * NumberFormatException.
	 */
	public static boolean refreshCycleTime(){
		boolean result = false;
		if("rfdscolar".equals(productFlavor)){
			String cycleStr = AppUtils.getOrSaveProperty(configPath, "cycletime_refreshfc4210", String.valueOf(cycleTimeSeconds));
			cycleTime = Integer.parseInt(cycleStr);
			result = true;
		}
		return result;
	}
}
