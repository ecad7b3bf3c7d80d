/*
 * Hosts a whole Activity inside a page. The fccode from the launch bundle is looked up in
 * ViewConfigParser to get a class name, and that class is started through a LocalActivityManager;
 * the started window's decor view becomes the page content. When no name is found and fccode is
 * not a properties value, it forwards to FCNotFoundActivity instead. Activity results and page
 * lifecycle calls are relayed to the embedded activity through the same manager. onPause, onStop,
 * onDestroy and onRefresh use it without a null check, so they rely on onCreate having created it.
 */
package net.zenvotro.wincrm.frame.qa2.a;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.ui.BasePage;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.log.Logger;

public class EmbeddedActivityView extends BasePage {
    private static final String TAG = EmbeddedActivityView.class.getSimpleName();

    private LocalActivityManager activityManager;
    private String fcCode;
    private String fvCode;
    private String treeCode;
    private Activity activity;
    private View decorView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current embedded activity is cast to ResourceDownloaderBaseActivity, and the cast
        // throws if it is any other type.
        ResourceDownloaderBaseActivity currentActivity = (ResourceDownloaderBaseActivity) activityManager.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.deliverActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle data) {
        super.onCreate(activity, data);
        fcCode = data.getString("fccode");
        fvCode = data.getString("fvcode");
        treeCode = data.getString("treecode");
        this.activity = activity;
        String name = ViewConfigParser.getInstance().lookupString(fcCode);
        if (TextUtils.isEmpty(name) && !WinFcConstant.isPropertiesValue(fcCode)) {
            Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG, fcCode, name});
            NaviEngine.doJumpForward(activity, new Intent(activity, FCNotFoundActivity.class));
        } else {
            Class<?> cls = null;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                // A configured name whose class cannot be loaded is treated as a fatal error, not
                // redirected like a missing name.
                throw new IllegalArgumentException("class not found " + name);
            }

            activityManager = new LocalActivityManager(activity, true);
            // A LocalActivityManager must receive dispatchCreate before it can start child
            // activities.
            activityManager.dispatchCreate(new Bundle());

            Intent intent = new Intent(this.activity, cls);
            // The embed flag and dectorView travel to the child inside the bundledata extra.
            // dectorView is copied from wincrm_cited_key, which defaults to true.
            data.putBoolean("embed", true);

            boolean cited = data.getBoolean("wincrm_cited_key", true);
            data.putBoolean("dectorView", cited);

            intent.putExtra("bundledata", data);
            // The id joins the three codes; for example "A1", "V2" and "T3" give "A1V2T3", and a
            // null code adds the text "null".
            decorView = activityManager.startActivity(fcCode + fvCode + treeCode, intent).getDecorView();
        }
    }

    @Override
    public View getContentView() {
        return decorView;
    }


    @Override
    public void onPause() {
        activityManager.dispatchPause(this.activity.isFinishing());
    }

    @Override
    public void onStart() {
        // Skipped when onCreate redirected to FCNotFoundActivity and so created no manager.
        if (activityManager != null) {
            activityManager.dispatchResume();
        }
    }

    @Override
    public void onStop() {
        activityManager.dispatchResume();
    }

    @Override
    public void onDestroy() {
        activityManager.dispatchPause(this.activity.isFinishing());
    }

    @Override
    public void onRefresh() {
        activityManager.dispatchPause(this.activity.isFinishing());
    }
}
