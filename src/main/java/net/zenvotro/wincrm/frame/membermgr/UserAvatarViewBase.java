package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

public abstract class UserAvatarViewBase implements MsgListener {
	protected Activity activity;
	private ImageLoader imageLoader;
	private ProgressDialog2 loadingDialog;

	private ImageLoader.LoadListener imageLoadCallback = new ImageLoader.LoadListener() {

		@Override
		public void onStateChanged(int message) {

		}

		@Override
		public void onImageLoaded(int message, String uri, Bitmap bitmap) {
			if (bitmap != null) {
				onHeadBitmapLoaded(bitmap);
			}
		}
	};

	/**
	 * Get the root view to be displayed.
	 * 
	 * @return The root view.
	 */
	public abstract View getView();

	/**
	 * Implement this method with the way to show user profile no matter
	 * customer are logged in or not.
	 */
	public abstract void refreshUserInfo();

	/**
	 * Implement to process the result of {@link Activity activity} result
	 * passed by outside.
	 * 
	 * @param requestCode
	 *            Same as {@link Activity#startActivityForResult(android.content.Intent,
	 *            int)
	 *            Activity.startActivityForResult}.
	 * @param resultCode
	 *            Same as {@link Activity#startActivityForResult(android.content.Intent,
	 *            int)
	 *            Activity.startActivityForResult}.
	 * @param data
	 *            Same as {@link Activity#startActivityForResult(android.content.Intent,
	 *            int)
	 *            Activity.startActivityForResult}.
	 */
	protected abstract void handleActivityResult(int requestCode,
			int resultCode, Intent data);

	/**
	 * Receive the loaded avatar bitmap.
	 * 
	 * @param bitmap
	 *            The loaded bitmap, never null.
	 */
	protected abstract void onHeadBitmapLoaded(Bitmap bitmap);

	@Override
	public void onMessage(Object sender, MsgType msgType, Object... args) {
		if (MsgType.USER_INFO_CHANGED.equals(msgType)) {
			refreshUserInfo();
		}
	}

	/**
	 * Get the user name displayed. By default name is like "first name last
	 * name".
	 * 
	 * @param info
	 *            The customer logged in.
	 * @return The user name to be displayed.
	 */
	protected String getDisplayName(CustomerInfo info) {
		String firstName = null;
		String lastName = null;
		String result = null;
		if (ChannelChecks.isStudentUnion()) {
			result = info.getMobile();
			if (null == result) {
				result = "";
			}
		} else {
			firstName = info.getFirstName();
			lastName = info.getLastName();
			if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
				if (TextUtils.isEmpty(firstName)) {
					firstName = null;
				}
				if (!TextUtils.isEmpty(lastName)) {
					if (null != firstName) {
						result = firstName + " " + lastName;
					} else {
						result = lastName;
					}
				} else {
					result = firstName;
				}
			}
			if (TextUtils.isEmpty(result)) {
				result = info.getNickName();
			}
			if (null == result) {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Load customer's avatar.
	 * 
	 * @param customer
	 *            The customer need to load his avatar. May be null.
	 */
	protected void loadAvatar(CustomerInfo customer) {
		if (customer != null) {
			String headPicUrl = customer.getHeadPic();
			if (headPicUrl != null && !headPicUrl.equals("")) {
				ArrayList<String> urls = new ArrayList<String>();
				urls.add(headPicUrl);
				imageLoader.loadImages(urls, (ImageSize) null, (DisplayImageOptions) null);
			}
		}
	}

	protected int getDefaultAvatarRes() {
		return R.drawable.component_img_mmbr_avatar_user;
	}

	public UserAvatarViewBase(Activity activity) {
		this.activity = activity;
		imageLoader = new ImageLoader(this.activity);
		imageLoader.setListener(imageLoadCallback);

		MsgCenter.addListener(MsgType.USER_INFO_CHANGED, this);
	}

	protected void unregisterListener() {
		MsgCenter.removeListener(this);
	}

	protected void showLoading(int textId) {
		if (null == loadingDialog) {
			Activity root = activity;
			while (root.getParent() != null) {
				root = root.getParent();
			}
			loadingDialog = new ProgressDialog2(root, 0, textId);
		}
		if (null != loadingDialog && !loadingDialog.isShowing()) {
			try {
				loadingDialog.show();
			} catch (Exception e) {
                Logger.timeTraceArgs(e.getMessage());
            }
		}
	}

	protected void dismissLoading() {
		if (null != activity) {
			if (activity.isFinishing() == false) {
				if (null != loadingDialog && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		}
	}
}
