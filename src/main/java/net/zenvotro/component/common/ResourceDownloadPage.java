/*
 * Base page for resource download screens: it keeps a weak reference to its hosting activity and a
 * listener told when a download finishes, and subclasses must implement refresh.
 */
package net.zenvotro.component.common;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ui.BasePage;

/**
 * 
 *         资源下载页面基类
 * 
 */
public abstract class ResourceDownloadPage extends BasePage {

    
    protected Listener listener;
    
    public WeakReference<ResourceDownloaderBaseActivity> activityRef;
    
    public interface Listener {
        public void onFinished(boolean download);
    }
    
    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // The cast throws ClassCastException when the hosting activity is not a
        // ResourceDownloaderBaseActivity.
        activityRef = new WeakReference<ResourceDownloaderBaseActivity>((ResourceDownloaderBaseActivity) activity);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public abstract void refresh();

    public void onEvent(Object... obj) {

    }
}
