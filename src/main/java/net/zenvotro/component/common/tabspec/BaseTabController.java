package net.zenvotro.component.common.tabspec;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The class is for TabSpec common implementation .
 *
 */
public abstract class BaseTabController implements TabController {

    /**
     * Whether created and not yet shown.
     */
    private boolean attached = false;

    /**
     * Arguments which be used to control behaviors.
     */
    private Bundle arguments;

    /**
     * The unique tag string here.
     */
    private String tag;

    /**
     * Whether the view is on shown.
     */
    private boolean shown = false;

    protected Activity activity;

    protected LayoutInflater layoutInflater;

    @Override
    public void onCreate(Activity activity, Bundle extras) {
        this.layoutInflater =  LayoutInflater.from(activity);
        // Makes the first show() after creation call onStop instead of onStart.
        attached = true;
        arguments = extras;
        this.activity = activity;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean needsLogin() {
        return false;
    }

    @Override
    public final void hide() {
        // The content view may be null; the shown flag is cleared either way.
        if(null != getContentView()) {
            getContentView().setVisibility(View.GONE);
        }
        shown = false;
        // Every hide triggers a refresh, so onRefresh overrides run on each tab switch away.
        onRefresh();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public final void show() {
        if(null != getContentView()) {
            getContentView().setVisibility(View.VISIBLE);
        }

        // Only the first show after onCreate calls onStop; every later show calls onStart.
        if (attached) {
            // First show after creation
            onStop();
            attached = false;
        } else {
            onStart();
        }
        shown = true;
    }

    /**
     * Get the tag which is used to identify controller.
     * @return tag
     */
    @Override
    public String getTag() {
        return tag;
    }

    /**
     * Get arguments which be used to control behavior or store data.
     * @return arguments
     */
    @Override
    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Whether the view is shown.
     * @return shown status
     */
    @Override
    public final boolean isShown() {
        return shown;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
