/*
 * Opens the comment page for the current article from the Cordova path, or the login page first
 * when the user is not logged in. The content id and directory come from TempData, not from the
 * call's arguments. Login is opened through NaviEngine with request code RESULT_LOGIN, and the
 * comment page with startActivityForResult and WEB_TO_COMMENT.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;

import java.io.File;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.TempData;
import net.zenvotro.wincrm.frame.contentmgr.activity.Comments_Activity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;

import org.json.JSONArray;

public class commentAction extends BaseWebAction {

	/**
	 * Refreshed from TempData "fccode" on each goToLogin call and passed to the login page as
	 * "pfc".
	 */
	protected String mFcCode;

	private static final int WEB_TO_COMMENT = 1;
	private static final String TAG = commentAction.class.getSimpleName();

	private static final int RESULT_LOGIN = 2;

	public commentAction() {

	}

	/**
	 * Returns the last path segment and ignores one trailing separator: "/a/b/article/" becomes
	 * "/a/b/article", then "article". A value with no separator is returned whole. The argument
	 * must be non-null.
	 */
	private String getArticleName(String contentdir) {
		if (contentdir.endsWith(File.separator)) {
			contentdir = contentdir.substring(0, contentdir.lastIndexOf(File.separator));
		}
		return contentdir.substring(contentdir.lastIndexOf(File.separator) + 1);
	}

	private void goToLogin() {
		Intent intent = new Intent(mActivity, FC_2132_Login.class);
		mFcCode = TempData.getString("fccode");
		intent.putExtra("pfc", mFcCode);
		NaviEngine.doJumpForwardWithResult(this.mActivity, intent, RESULT_LOGIN, 0);
	}

	public void comment() {
		// The flag passed to isLoggedIn is true when either channel check passes.
		if (!UserManager.getInstance(mActivity).isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {
			goToLogin();
		} else {
			Intent intent = new Intent(mActivity, Comments_Activity.class);
			String id = TempData.getString("contentid");
			intent.putExtra("mContentId", id);
			String articlename = TempData.getString("contentdir");
			articlename = getArticleName(articlename);
			intent.putExtra("sharecontent", articlename);
			mActivity.startActivityForResult(intent, WEB_TO_COMMENT);
		}
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) {
		this.comment();
		return true;
	}

	@Override
	public boolean jsbridge(String args, JsBridgeCallback jsCallback) {
		return false;
	}
}
