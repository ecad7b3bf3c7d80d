/*
 * Static accessors that read named application settings from the ConfigProperties singleton and
 * return them as raw strings or as boolean flags. Most getters go through queryConfig, which
 * passes an optional default on to getPropertyOrDefault. isDebug and isSmartUpdate instead read
 * getProperty directly and treat only the exact string "1" as true. Three flag methods return
 * fixed constants and read nothing.
 */
package net.zenvotro.winbase.util;

import android.text.TextUtils;

import net.zenvotro.winbase.store.ConfigProperties;

/**
 * 配置项读取方法
 *
 */
public class AppConfig {
    /**
     * The varargs parameter makes the default optional. Only its first element is used, and when
     * no default is given, null is passed to the store as the default.
     */
    private static final String queryConfig(String key, String... defValue) {
        return ConfigProperties.getInstance().getPropertyOrDefault(key, defValue.length > 0 ? defValue[0] : null);
    }
    
    /**
     * TextUtils.equals accepts null, so a missing Debug entry compares false instead of throwing.
     */
    public static boolean isDebug() {
        return TextUtils.equals("1", ConfigProperties.getInstance().getProperty("Debug"));
    }
    
    /**
     * SmartUpdate is read only when a navigation address is configured. With a null or empty
     * NAVI_ADDRESS the result is false, whatever SmartUpdate holds.
     */
    public static boolean isSmartUpdate(){
    	String naviAddress = getNaviAddress();
    	if(!TextUtils.isEmpty(naviAddress) && naviAddress.contains("")){
    		return TextUtils.equals("1", ConfigProperties.getInstance().getProperty("SmartUpdate"));
    	}
        return false;
    }    
    /**
     * These three flags are constants and do not consult the configuration.
     */
    public static boolean isAlwaysEnabled() {
        return true;
    }
    public static boolean isAlwaysDisabled() {
        return false;
    }
    public static boolean isNeverEnabled() {
        return false;
    }
    
    public static final String getRootConfig() {
    	return queryConfig("");
    }

    
    public static final String getLoginMode() {
    	return queryConfig("LOGIN_MODE");
    }

    
    public static final String getHideBoxToast() {
    	return queryConfig("hideBoxToast");
    }

    
    public static final String getEnablePush() {
    	return queryConfig("ENABLE_PUSH");
    }
    
    /**
     * Reads the same key as getRootConfig, but hands "1" to the store as the fallback.
     */
    public static final String getRootConfigOrDefault() {
    	return queryConfig("", "1");
    }
    
    public static final String getNaviAddress() {
        return queryConfig("NAVI_ADDRESS");
    }
    
    public static final String getDrawerTabShowTitle() {
        return queryConfig("DRAWER_TAB_SHOW_TITILE");
    }
    public static final String getWelcomeViewType() {
        return queryConfig("WELCOME_VIEWTYPE");
    }
    public static final String getActiveOfflineMember() {
        return queryConfig("ACTIVE_OFFLINE_MEMBER");
    }
    public static final String getExchangeGiftByScore() {
        return queryConfig("EXCHANGE_GIFT_BY_SCORE");
    }
    public static final String getRegistrationMember(){
    	return queryConfig("REGISTRATION_MEMBER");
    }
    public static final String getShowWelcomeLetter(){
    	return queryConfig("SHOW_WELCOME_LETTER");
    }
    
    public static final String getDrawerTabFirstSpecial(){
    	return queryConfig("DRAWER_TAB_FIRST_SPECIAL");
    }
    
    public static final String getDrawerTabLastInBottom(){
    	return queryConfig("DRAWER_TAB_LAST_IN_BOTTOM");
    }
    public static final String getAppDownloadedAlert(){
    	return queryConfig("APP_DOWNLOADED_ALERT");
    }
    
    /**
     * Calling equalsIgnoreCase on the literal means a null value gives false rather than a
     * NullPointerException. The comparison ignores case.
     */
    public static boolean isRootConfigZero() {
    	return "0".equalsIgnoreCase(AppConfig.getRootConfigOrDefault());
    }
}
