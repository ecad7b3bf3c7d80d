/*
 * Base page that keeps the activity, a LayoutInflater and the arguments bundle given to onCreate,
 * and supplies empty lifecycle callbacks so subclasses override only what they need; by default it
 * needs no login and does not consume back presses.
 */
package net.zenvotro.component.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import net.zenvotro.winbase.callback2.LifecycleCallback;

/**
 * 各页面抽象类
 */
public abstract class BasePage implements LifecycleCallback {
    private Bundle arguments;
    /** View加载器 */
    protected LayoutInflater inflater;
    protected Activity activity;

    /**
     * @param activity Activity
     * @param bundle Bundle
     */
    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        // inflater, arguments and activity stay null until onCreate runs, so subclasses that
        // override it must call super first.
        inflater = LayoutInflater.from(activity);
        arguments = bundle;
        this.activity = activity;
    }

    @Override
    public boolean needsLogin() {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 返回键
     * @return true when the page handled it
     */
    public boolean onBackPressed() {
        // Returning false leaves the back press to the caller.
        return false;
    }

    public Bundle getArguments() {
        // Returns the bundle given to onCreate, which may be null.
        return arguments;
    }
}
