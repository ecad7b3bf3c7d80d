/*
 * Lazily created single instance that starts a treecode-based jump for a target URL and relays the
 * outcome to one stored callback. startJump keeps the activity and callback, then hands the URL to
 * NaviTreecodeJump. When the tree item loads, JumpListener runs a NaviEngine either with a bundle
 * carrying the treecode and type, or, for other function codes, after dropping the callback.
 * onJumpResult forwards to the callback only while it is still set.
 */
package net.zenvotro.component.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviLoadCallBack;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;

public class NaviJumpManager {

    private static NaviJumpManager instance;
    private JumpCallback callback;
    private Activity currentActivity;

    private NaviJumpManager() {
    }

    public static NaviJumpManager getInstance() {
        if (instance == null) {
            instance = new NaviJumpManager();
        }
        return instance;
    }

    public void startJump(Activity activity, String treecode, int processType, String targetUrl, JumpCallback calback) {
        currentActivity = activity;
        // With an empty or null URL only the activity is remembered; the previous callback stays
        // in place.
        if (!TextUtils.isEmpty(targetUrl)) {
            this.callback = calback;
            NaviTreecodeJump jump = new NaviTreecodeJump(currentActivity, new JumpListener(treecode, processType));
            jump.doJump(targetUrl);
        }
    }

    class JumpListener implements NaviLoadCallBack {

        private String treecode;
        private int jumpType;

        public JumpListener(String treecode, int jumpType) {
            this.treecode = treecode;
            this.jumpType = jumpType;
        }

        @Override
        public void onLoadSuccess(TreeItem treeItem) {
            // Only items whose function code equals this constant keep the callback and receive
            // the treecode and jump type under the two bundle keys. Every other item clears the
            // callback first, so a later onJumpResult is ignored.
            if ("FC_9003".equals(treeItem.getFc())) {
                Bundle bundle = new Bundle();
                bundle.putString("intent_key_key", treecode);
                bundle.putInt("intent_key_key_type", jumpType);
                NaviEngine engine = new NaviEngine(null, treeItem, currentActivity);
                engine.doAction(bundle);
            } else {
                NaviJumpManager.this.callback = null;
                NaviEngine engine = new NaviEngine(null, treeItem, currentActivity);
                engine.doAction();
            }
        }

        /**
         * Load failure does nothing; the callback stays set until clearCallback runs or a later
         * startJump with a non-empty URL replaces it.
         */
        @Override
        public void onLoadFailed() {
        }

    }

    public void onJumpResult(String key, MenuItem2.ExecType type) {
        if (callback != null) {
            callback.onResult(key, type);
        }
    }

    public void clearCallback() {
        callback = null;
    }

    public interface JumpCallback {
        public void onResult(String key, MenuItem2.ExecType type);
    }

}
