package net.zenvotro.component.common.tabspec;

import android.os.Bundle;

import net.zenvotro.winbase.callback2.LifecycleCallback;

/**
 * Controller interface
 *
 */
public interface TabController extends LifecycleCallback {

    /**
     * Set the tag string.
     * @param tag tag  string
     */
    void setTag(String tag);

    /**
     * Whether needs login.
     */
    @Override
    boolean needsLogin();

    /**
     * Do hide action.
     */
    void hide();

    /**
     * Do show action.
     */
    void show();

    /**
     * Whether already shown.
     * @return shown status
     */
    boolean isShown();

    /**
     * Get the tag string.
     * @return tag
     */
    String getTag();

    /**
     * Get the arguments which be used to control behaviors.
     * @return arguments
     */
    Bundle getArguments();

    /**
     * Back key on the current tab.
     * @return true when the tab handled it
     */
    boolean handleBackPressed();
}
