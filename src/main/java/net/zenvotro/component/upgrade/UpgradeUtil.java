/*
 * Checks whether a newer version of the running app exists and shows the matching dialog.
 * checkUpgrade works quietly from a cached record of type 301 read through ActionDao.
 * checkUpgradeInBg shows a progress dialog, sends an AppVersionRequest, and handles the reply in
 * onProtocolResult on the foreground. Both paths end in doChecked, which compares version strings
 * and offers either to install an apk that was already downloaded or to start a
 * DownloadUpdateThread. The isClick flag decides whether an "already newest" dialog is shown when
 * there is nothing to upgrade.
 */
package net.zenvotro.component.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import net.zenvotro.component.R;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngineBase;
import net.zenvotro.component.protocol.p3xx.AppVersionRequest;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageStyle;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.db.MdmColumns;
import net.zenvotro.winbase.download.DownloadPrefs;
import net.zenvotro.winbase.download.notification.DownloadUpdateThread;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.UpdateInfo;
import net.zenvotro.winbase.navi.model.UpdateInfo.UpdateEntry;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.ResourceIds;

/**
 * only for 301 protocol.
 */
public class UpgradeUtil extends Placeholder implements ProtocolListener {

	private static final String TAG = UpgradeUtil.class.getSimpleName();
	
	private Activity mActivity;
    /**
     * Assigned in checkUpgradeInBg and read back in onProtocolResult, which expects it to be set
     * by then.
     */
    private AppVersionRequest mProto301;
	/**
	 * Created lazily in showProgressDialog and set back to null after a dismiss, so the next check
	 * builds a fresh dialog.
	 */
	private ProgressDialog2 mProgressDialog;

	public UpgradeUtil(Activity activity) {
		mActivity = activity;
	}

	private String getVersionName() {
		return AppUtils.getVersionName(mActivity.getApplicationContext());
	}
	
	/**
	 * Only the first matching row is read; if nothing is cached or no entry matches this package,
	 * nothing is shown, and isClick=false stays silent when already up to date.
	 */
	public void checkUpgrade() {
		final int UPGRADE_TYPE = 301;
		String[] whereArgs = {String.valueOf(UPGRADE_TYPE)};
		UpdateInfo udinfo = new UpdateInfo();
		Cursor cursor = ActionDao.getInstance(mActivity).queryInfo(
				MdmColumns.infoColumns, "type=?", whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String content = cursor
						.getString(cursor.getColumnIndex("content"));
				if (content != null) {
					udinfo.parse(content);
				}
			}
			cursor.close();
		}

		// find the cached entry that belongs to this app
		UpdateEntry p = null;
		final String packageName = mActivity.getPackageName();
		for (UpdateEntry i : udinfo.items) {
			if (i.packageName.equals(packageName)) {
				p = i;
				break;
			}
		}
		if (p != null) {
			doChecked(p, getVersionName(), udinfo, false); // if upgrade
		}
	}

    public void checkUpgradeInBg() {
        // The progress dialog is shown before the request goes out so that onProtocolResult can
        // hide it whatever the outcome.
        showProgressDialog();

        mProto301 = new AppVersionRequest(mActivity);
        mProto301.setListener(this);
        mProto301.send(true);

    }

    public void onProtocolResult(int protocolNumber, final ResponseParser rp, String clientId) {
        
        // Work is posted to a ForegroundTask so the dialogs are handled on the foreground; error 0
        // means success, -1 shows the message from ErrorCodes, and any other code shows a generic
        // failure message.
        new ForegroundTask() {
            @Override
            public void onForeground() {
                
                hideProgressDialog();
                
                if (rp.error == 0) {
                    if (mProto301.hasNewVersion()) {
                        UpdateEntry p = mProto301.findPackageInfo();
                        // When a new version is reported but no entry matches, the progress dialog
                        // is already gone and no dialog follows.
                        if (p != null) {
                            doChecked(p, getVersionName(), mProto301.getPackageInfo(), true); // if upgrade
                        }
                    }
                    else {
                        OneButtonOptions o = new OneButtonOptions();
                        o.title = mActivity.getString(R.string.download_app_title);
                        o.cancelOnTouchOutside = true;
                        o.message = mActivity.getString(R.string.download_app_isnew);
                        
                        DialogFactory.createOneButtonDialog(
                                mActivity, o);
                        
                    }
                }
                else {
                    if (rp.error == -1) {
                        OneButtonOptions o = new OneButtonOptions();
                        o.title = mActivity.getString(R.string.download_app_title);
                        o.cancelOnTouchOutside = true;
                        o.message = ErrorCodes.getErrorMessage(rp.error);
                        
                        DialogFactory.createOneButtonDialog(
                                mActivity, o);
                    }
                    else {
                        OneButtonOptions o = new OneButtonOptions();
                        o.title = mActivity.getString(R.string.download_app_title);
                        o.cancelOnTouchOutside = true;
                        o.message = mActivity.getString(R.string.download_check_app_fail);
                        
                        DialogFactory.createOneButtonDialog(
                                mActivity, o);
                        
                    }
                }
            }
        }
        .start();
        
    }

    private void hideProgressDialog() {
        // When the activity is finishing, the dialog is left as it is and the field keeps its
        // reference.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            
            Activity obj = mActivity;
            // Climbs to the outermost parent activity, so a child activity hosted inside another
            // anchors the dialog to its top-level parent.
            while (obj.getParent() != null) {
                obj = obj.getParent();
            }
         
            mProgressDialog = new ProgressDialog2(obj, 0, R.string.download_check_app_upd);
        }
        if (!mProgressDialog.isShowing()) {
            try {
                mProgressDialog.show();
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }
	
	private void doChecked(UpdateEntry p, String currentVersion, final UpdateInfo updateInfo, boolean isClick) {
		String showVersion = currentVersion;
		// isNewerVersion compares the running version with the trimmed server version; when it is
		// not newer, a dialog appears only for a user-started check.
		if (!DownloadUpdateThread.isNewerVersion(
				showVersion, p.version.trim())) {
			if (isClick) {
				OneButtonOptions o = new OneButtonOptions();
				o.cancelOnTouchOutside = false;
				o.title = mActivity.getString(R.string.download_app_title);
				o.message = mActivity.getString(R.string.download_app_isnew);
				
				DialogFactory.createOneButtonDialog(
						mActivity, o);
			}
		} else {
			String tips = p.tips;
			final String apkPath = DownloadPrefs.getUpgrade(mActivity);
			if (!TextUtils.isEmpty(tips)) {
				// Literal backslash escapes from the server text become real line breaks, so
				// "a\nb" written as two characters turns into two lines.
				tips = tips.replace("\\r", "\r").replace("\\n", "\n");
			}
			
			String newverion = null;
			// The path of an earlier downloaded apk comes from DownloadPrefs; a file whose version
			// name can't be read is deleted, which sends the flow to the download branch.
			if (!TextUtils.isEmpty(apkPath)) {
				File f = new File(apkPath);
				if (f.exists()) {
					newverion = AppUtils.getArchiveVersionName(mActivity.getApplicationContext(), apkPath);
					if (TextUtils.isEmpty(newverion)) {
						f.delete();
					}
				}
			}
			
			// The install offer needs the cached apk to be newer than the running app, not the
			// same as the server version: running 1.0, cached 1.1 and server 1.2 still offers 1.1,
			// with the default ticker text.
			if (!TextUtils.isEmpty(newverion) && DownloadUpdateThread.isNewerVersion(showVersion, newverion)) {
				MessageOptions o = new MessageOptions();
				String message = null;
				// Server tips are shown only when the cached apk version matches the server
				// version exactly.
				if (TextUtils.equals(newverion, p.version)) {
					message = tips;
				}
				
				if (message == null) {
					message = mActivity.getString(R.string.download_app_ticker);
				}
				
				o.message = message;
				o.cancelable = false;
				o.style = MessageStyle.CANCEL_BTN_PLACED_ON_RIGHTTOP;
				o.negativeText = mActivity.getString(R.string.upgrade_now);
				o.negativeCallback = new Runnable() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(apkPath)) {
							// jump to the apk installation page.
							Intent intent = ApkInfoUtils.getInstallIntent(mActivity, apkPath);
							NaviEngineBase.doJumpForward(mActivity, intent);
						}
					}
				};
				
				DialogFactory.createMessageDialog(
						mActivity, o);
			}
			else {
				String t = mActivity.getString(R.string.download_app_title);
				// Download branch: used when there is no usable cached apk or it is not newer than
				// the running version.
				if (TextUtils.isEmpty(tips)) {
					tips = mActivity.getString(R.string.download_confirm_ticker);
				}
				int id = ResourceIds.getDrawableId("upgradetitleicon");
				
				MessageOptions o = new MessageOptions();
				o.title = t;
				o.message = tips;
				o.style = MessageStyle.CANCEL_BTN_PLACED_ON_RIGHTTOP;
				o.iconResId = id;
				
				// Channels that use the scrollable dialog replace the style and set both button
				// labels from string resources looked up by name.
				if (ChannelChecks.isScrollableUpgradeDialog()) {
					o.style = MessageStyle.SCROLLABLE_MSG;
					o.negativeText = mActivity.getString(ResourceIds.getStringId("upgrade_right_txt"));
					o.positiveText = mActivity.getString(ResourceIds.getStringId("upgrade_left_txt"));
					
				}
				
				o.negativeCallback = new Runnable() {
					public void run() {
						ToastHelper.showMessage(mActivity, R.string.download_app_now);
						// The full UpdateInfo, not only this app's entry, is passed to the
						// download thread.
						new DownloadUpdateThread(updateInfo, true).start();
					} 
				};
				
				DialogFactory.createMessageDialog(
				               mActivity, o);
				
			}	
		}
	}
}
