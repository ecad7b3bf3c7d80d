/*
 * Base for web actions reached from either a JsBridge call or a Cordova call. Each execute entry
 * stores the activity and that path's callback in fields, then delegates to the matching abstract
 * handler, so subclasses can use those fields and the progress dialog helpers while handling. The
 * two paths report failure differently.
 */
package net.zenvotro.component.libadapter.winwebaction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import net.zenvotro.component.R;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.placeholder.Placeholder;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseWebAction extends Placeholder {
    /**
     * Kept after dismissal; showProgressDialog replaces it with a new dialog once it is no longer
     * showing.
     */
    private ProgressDialog mProgressDialog;

    protected Activity mActivity;
    protected JsBridgeCallback mCallBackFunction;
    protected WinCordovaCallback mCordovaCallback;
    public boolean execute(Activity context, String action, String args, JsBridgeCallback jsCallback) {
        // 保存几个常用变量。
        mActivity = context;
        mCallBackFunction = jsCallback;
        try {
            return jsbridge(args, jsCallback);
        } catch (Exception e) {
            Logger.timeTraceError(e);
            return false;    
        } 
    }

    public boolean execute(Activity context, String action, JSONArray data, WinCordovaCallback callback) {
        // 保存几个常用变量。
        mActivity = context;
        mCordovaCallback = callback;

        // 执行特定处理。
        boolean ret = false;
        try {
            ret = cordova(data, callback);
        } catch (Exception e) {
            Logger.timeTraceError(e);
            // The Cordova path also sends the cancel result code through the callback, then
            // returns the initial false.
            callback.onProgress(Activity.RESULT_CANCELED);
        }

        //返回处理结果。
        return ret;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Always false here; a subclass overrides it to handle activity results.
        return false;
    }

    protected void showProgressDialog() {

        // A dialog is created when none exists yet, or when the old one is not showing and the
        // activity is still alive, so repeated calls while one shows do not stack dialogs.
        if (mProgressDialog == null || (!mProgressDialog.isShowing() && mActivity != null && !mActivity.isFinishing())) {
            try {
                // Indeterminate and cancelable, with no title and the waiting string as message;
                // if show throws, the exception is logged and the field keeps its previous value.
                mProgressDialog = ProgressDialog.show(mActivity,
                        null,
                        mActivity.getString(R.string.start_activity_waiting),
                        true,
                        true);
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing() && mActivity != null && !mActivity.isFinishing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Logger.timeTraceError(e);
            }
        }
    }

    /**
     * Handles a Cordova call; exceptions are caught and reported by execute.
     */
    public abstract boolean cordova(JSONArray args, WinCordovaCallback callback) throws JSONException;

    /**
     * Handles a JsBridge call; exceptions are caught by execute, which then returns false.
     */
    public abstract boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException;
}
