/*
 * Shows an empty layout inflated at creation. When asked whether login is needed, it first tears
 * down the current activity of an attached LocalActivityManager and then answers yes. The result
 * and pause callbacks do nothing.
 */
package net.zenvotro.component.common;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.zenvotro.component.R;
import net.zenvotro.component.ui.BasePage;

public class LocalActivityPage extends BasePage {

    private View blankView;

    private LocalActivityManager localActivityManager;

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // The layout is inflated with no parent, so getContentView returns null until onCreate has
        // run.
        blankView = inflater.inflate(R.layout.component_acvt_default_dector_blank_layout, null);
    }

    public void setLocalActivityManager(LocalActivityManager localActivityManager) {
        this.localActivityManager = localActivityManager;
    }

    @Override
    public View getContentView() {
        return blankView;
    }

    @Override
    public boolean needsLogin() {
        // Destroy is dispatched only when a manager was set and it has a current activity; the
        // method returns true in every case.
        if (localActivityManager != null) {
            Activity currActivity = localActivityManager.getCurrentActivity();
            if (currActivity != null) {
                localActivityManager.dispatchDestroy(currActivity.isFinishing());
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(final int reqeustCode, final int resultCode, final Intent data) {
    }

    @Override
    public void onPause() {
    }

}
