/*
 * Sends the device screen size, a user id and coordinates under protocol 330, reading the display
 * metrics at the moment the body is built, and ignores the reply.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 设备屏幕信息和用户信息请求
 */
public class ScreenInfoRequest extends BaseRequest {
    private String userId;
    private String longitude;
    private String latitude;

    public ScreenInfoRequest(Context context, String userId, String longitude, String latitude) {
        super(context);
        this.userId = userId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.protocolType = 330;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        try {
            // The screen is put before anything else, so if getting the window service or the
            // metrics throws, the body comes back as {}.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Width then height in pixels, joined by x, for example "1080x1920".
            postObj.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            // A null user id is sent as "", so the userid key is always present.
            postObj.put("userid", userId == null ? "" : userId);
            // The key is spelled "longtitude"; renaming it changes the body the server receives.
            postObj.put("longtitude", longitude);
            postObj.put("latitude", latitude);
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }
}
