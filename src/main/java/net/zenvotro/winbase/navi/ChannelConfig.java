package net.zenvotro.winbase.navi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ItemInfo;
import net.zenvotro.winbase.navi.model.ServerConfig;
import net.zenvotro.winbase.store.ConfigProperties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The channel this app belongs to: its keys from config.properties and the server configuration
 * that the navigation request (-1) returns, kept in preferences across starts.
 */
public class ChannelConfig {
    private static final String TAG = ChannelConfig.class.getSimpleName();
    private static final String PREFS_NAME = "channel_config";
    private static final String KEY_NAVI = "navi_json";
    private static final String KEY_WS = "ws_url";

    private static ChannelConfig instance;

    private Context context;
    private ConfigProperties properties;
    private ServerConfig serverConfig = new ServerConfig();
    private List<ItemInfo> naviItems = new ArrayList<ItemInfo>();
    private String naviJson;
    private String wsUrl;

    private ChannelConfig(Context context) {
        this.context = context;
        properties = ConfigProperties.getInstance();
        if (properties.getProperty("SERVER_ADDRESS") == null) {
            properties.load(null);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        wsUrl = prefs.getString(KEY_WS, null);
        parseNavi(prefs.getString(KEY_NAVI, null));
    }

    public static synchronized void init(Context context) {
        getInstance(context);
    }

    public static synchronized ChannelConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelConfig(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The key that content and files of requests and answers are encrypted with.
     */
    public String getKey() {
        return properties.getProperty("APP_KEY");
    }

    /**
     * Sent with protocol requests: the login token when there is one, else the app key.
     */
    public String getAppKey() {
        String token = getToken();
        return TextUtils.isEmpty(token) ? getKey() : token;
    }

    /**
     * Sent with uploads: the account's user key when there is one, else the app key.
     */
    public String getUploadKey() {
        String key = null;
        try {
            key = WinAccountManager.getInstance(context).getAccountKey(null);
        } catch (Exception e) {
            Logger.debug(TAG, "no account key: " + e.getMessage());
        }
        return TextUtils.isEmpty(key) ? getAppKey() : key;
    }

    public String getToken() {
        try {
            return WinAccountManager.getInstance(context).getToken();
        } catch (Exception e) {
            Logger.debug(TAG, "no token: " + e.getMessage());
        }
        return null;
    }

    /**
     * Parses and keeps the navigation answer; a null or unparsable text keeps the current one.
     */
    public synchronized void saveNavi(String json) {
        if (parseNavi(json)) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_NAVI, json).commit();
        }
    }

    private boolean parseNavi(String json) {
        if (json == null) {
            return false;
        }
        try {
            JSONObject navi = new JSONObject(json);
            ServerConfig config = new ServerConfig();
            config.parse(json);
            List<ItemInfo> items = new ArrayList<ItemInfo>();
            JSONArray array = navi.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    ItemInfo item = new ItemInfo();
                    item.fromJson(array.optJSONObject(i));
                    items.add(item);
                }
            }
            serverConfig = config;
            naviItems = items;
            naviJson = json;
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "bad navigation: " + e.getMessage());
        }
        return false;
    }

    public String getNaviJson() {
        return naviJson;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * The entries of the navigation; empty until one was received.
     */
    public List<ItemInfo> getNaviItems() {
        return naviItems;
    }

    public String getNaviUrl() {
        return properties.getProperty("NAVI_ADDRESS");
    }

    /**
     * The protocol server the navigation named, null before it was received.
     */
    public String getServerUrl() {
        return serverConfig.url;
    }

    public String getLoginUrl() {
        return serverConfig.login;
    }

    /**
     * Where the action scheduler's queries (301, 302, 388) go.
     */
    public String getActionUrl() {
        return serverConfig.query;
    }

    public String getWsUrl() {
        return wsUrl;
    }

    public void setWsUrl(String url) {
        wsUrl = url;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_WS, url).commit();
    }

    /**
     * Version of the action data (dver), -1 when the navigation names none.
     */
    public long getVersion() {
        return serverConfig.dver;
    }

    /**
     * Seconds between two syncs: the navigation's "sync", else its short timeout.
     */
    public long getSyncInterval() {
        long interval = toLong(serverConfig.sync, -1);
        return interval > 0 ? interval : toLong(serverConfig.shortTimeout, 3600);
    }

    /**
     * Seconds a login stays valid: the navigation's long timeout.
     */
    public long getExpiresTime() {
        return toLong(serverConfig.longTimeout, Long.MAX_VALUE);
    }

    public int getLoginType() {
        return (int) toLong(serverConfig.loginType, 1);
    }

    public String getSmsServerNumber() {
        return serverConfig.smsr;
    }

    /**
     * The channel id the navigation gave, null before.
     */
    public String getChannelCode() {
        return serverConfig.id;
    }

    private static long toLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
