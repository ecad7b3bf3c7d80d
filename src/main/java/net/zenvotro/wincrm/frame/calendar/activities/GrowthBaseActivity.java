/*
 * Base for the growth calendar screens: onCreate finds the current user and their first child
 * through UserManager, reads the optional "pfc" extra, sends the page id and description to the
 * stats base class, and registers a receiver for child-info-changed broadcasts. Subclasses supply
 * the page id, the description and updateBirthDays, and read userInfo and child after
 * super.onCreate returns. onCreate keeps going after a jump back, so child can still be null when
 * subclass code runs. The receiver registered in onCreate is unregistered in onDestroy.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserAccount2.ChildItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

public abstract class GrowthBaseActivity extends WinStatBaseActivity {
    protected UserManager userMgr;

    protected CustomerInfo userInfo;

    /**
     * Set by loadChild to the first item of the token's list; if a later reload fails, the
     * previous child is kept, because loadChild returns without clearing this field.
     */
    protected ChildItem child;

    /**
     * Comes from the "pfc" intent extra and is null when absent; it is passed to every page-info
     * call, here and in subclasses.
     */
    protected String pfc;
    protected String pageId;
    protected String subPageId;

    // Loads the current user and the first child; leaves the page when either is missing
    private void loadChild() {
        this.userInfo = this.userMgr.getCurrentUser();
        // The user is checked before the token, so when both are missing only the no-user message
        // is shown.
        if (this.userInfo == null) {
            ToastHelper.showMessage(this, R.string.calendar_no_user_info);
            NaviEngine.doJumpBack(this);
            return;
        }
        else {
            UserAccount2 token = this.userMgr.getUserToken();
            if (token == null) {
                ToastHelper.showMessage(this, R.string.calendar_no_children_info);
                NaviEngine.doJumpBack(this);
                return;
            }
            else {
                java.util.List<ChildItem> children = token.getItems();
                if (children == null || children.isEmpty()) {
                    ToastHelper.showMessage(this, R.string.calendar_no_children_info);
                    NaviEngine.doJumpBack(this);
                    return;
                }
                // Only index 0 is used: with three children in the list, the other two are
                // ignored.
                this.child = children.get(0);
            }
        }
    }

    /**
     * Called by the broadcast receiver right after the child is reloaded.
     */
    protected abstract void updateBirthDays();
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be assigned before loadChild, which reads the current user and token through it.
        this.userMgr = UserManager.getInstance(this);
        loadChild();
        Intent intent = this.getIntent();
        if (intent != null) {
            this.pfc = intent.getStringExtra("pfc");
        }
        // Both getters are called during super.onCreate, before the subclass's own onCreate body,
        // so they must not rely on views the subclass has yet to find.
        pageId = getPageId();
        subPageId = getPageDescription();
        // A null or empty id skips setPageInfo; GrowthDailyActivity returns null for both and
        // reports its pages from onResume instead.
        if (!TextUtils.isEmpty(this.pageId)) {
            setPageInfo(pageId, null, this.pfc);
        }

        if (!TextUtils.isEmpty(this.subPageId)) {
        	setPageDescription(subPageId);
        }
        // Registration happens even when loadChild has already started a jump back, which keeps it
        // paired with the unconditional unregister in onDestroy.
        registerReceiver(childInfoReceiver, new IntentFilter("net.zenvotro.wincrm.action_child_info_changed"));
    }
    
    /**
     * A field initializer runs before onCreate, so the receiver already exists when it is
     * registered.
     */
    private BroadcastReceiver childInfoReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.zenvotro.wincrm.action_child_info_changed".equals(action)) {
				// Order matters: the child is reloaded first so that updateBirthDays reads the new
				// value.
				loadChild();
				updateBirthDays();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(childInfoReceiver);
	}
	
	/**
	 * Each of these is read only once, in onCreate.
	 */
	protected abstract String getPageId();
	protected abstract String getPageDescription();
}
