/*
 * Shows the signed-in member's profile read-only: mobile number, round avatar, name, gender,
 * birthday, province and city, and school details, all taken from the current user held by
 * UserManager. onCreate sets up the region data, the image loader, the views and the title bar,
 * then fills the screen through showUserInfo. The title bar's right button opens
 * FC_2206_MemberInfo_PerfectInfo for editing. When that screen returns RESULT_OK, the modified
 * flag is set and the screen is filled again. Leaving by the back key or the title bar's back
 * arrow reports RESULT_OK to the caller only if such an edit happened.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.region.RegionCache;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

public class FC_2206_MemberInfo_Show extends WinStatBaseActivity implements ImageLoader.LoadListener {

	/**
	 * Used only as the log tag when decoding the default avatar runs out of memory.
	 */
	private final String TAG = FC_2206_MemberInfo_Show.class.getSimpleName();

	private TitleBarView titleBar;
	private ImageView profileImageView;
	private TextView profileNameView;
	private TextView nameView;
	private TextView genderView;
	private TextView birthdayView;
	private TextView locationView;
	private TextView universityView;
	private TextView collegeView;
	private TextView majorView;
	private TextView enterYearView;

	private Activity activity;
	private ImageLoader imageLoader;
	private UserManager userManager;

	/**
	 * Set once an edit screen returns RESULT_OK and never cleared; it decides whether leaving
	 * reports RESULT_OK or RESULT_CANCELED.
	 */
	private boolean modified = false;
	/**
	 * Holds only the default avatar decoded from resources, so that onDestroy can recycle it.
	 */
	private Bitmap avatarBitmap;

	/**
	 * Looks up province and city names by id for the location line; it is set in onCreate and
	 * cleared in onDestroy.
	 */
	private CityManager addressData;

    // 加载头像
	public static void loadAvatar(Context context, ImageLoader imageLoader) {
        // Asks the loader for the stored head picture only when there is a user and the URL is
        // non-empty. The bitmap arrives later through the loader's listener, which here is
        // onImageLoaded. With no URL nothing is requested and the view keeps its current image.
        CustomerInfo customerInfo = UserManager.getUserInfo(context);
        if (customerInfo != null) {
            String headPic = customerInfo.getHeadPic();
            if (headPic != null && !headPic.equals("")) {
                ArrayList<String> urls = new ArrayList<String>();
                urls.add(headPic);
                imageLoader.loadImages(urls, null, null);
            }
        }
    }

	@Override
    public void onStateChanged(int state) {
    	

    }

    @Override
    public void onImageLoaded(int index, String url, Bitmap bitmap) {
        // A null bitmap from the loader is ignored, leaving the default or earlier avatar in
        // place; a non-null one is cropped to a circle before display.
        if(bitmap != null) {
            profileImageView.setImageBitmap(BitmapUtils.toCircle(bitmap));
        }
    }

	/**
	 * Binds every view field. showUserInfo and initTitleBar use these fields, so onCreate
	 * must call this first.
	 */
	public void initViews() {
		this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
		this.profileImageView = (ImageView) findViewById(R.id.meminfo_profile_img);
		this.profileNameView = (TextView) findViewById(R.id.meminfo_profile_name);
		this.nameView = (TextView) findViewById(R.id.user_name);
		this.genderView = (TextView) findViewById(R.id.user_gender);
		this.birthdayView = (TextView) findViewById(R.id.user_birthday);
		this.locationView = (TextView) findViewById(R.id.user_loc);
		this.universityView = (TextView) findViewById(R.id.user_university);
		this.collegeView = (TextView) findViewById(R.id.user_college);
		this.majorView = (TextView) findViewById(R.id.user_major);
		this.enterYearView = (TextView) findViewById(R.id.user_enteryear);
	}

	/**
	 * Fills the views from the current user, once from onCreate and again after an edit returns
	 * RESULT_OK. It relies on initViews having run and on imageLoader and addressData being set.
	 */
	private void showUserInfo() {
		// Fields that are empty in the user record are skipped below, so their views keep the text
		// they already had, either from the layout or from a previous call.
		CustomerInfo user = this.userManager.getCurrentUser();
		this.profileNameView.setText(user.getMobile());
		// With a head picture URL the avatar comes asynchronously from the loader; otherwise the
		// bundled default picture is decoded and shown at once.
		if (!TextUtils.isEmpty(UserManager.getInstance(this).getCurrentUser().getHeadPic())) {
            loadAvatar(this, this.imageLoader);
        } else {
			// Running out of memory while decoding is only logged. avatarBitmap then keeps its
			// previous value, which is null on the first call, and the view is left as it is.
			try {
				this.avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.component_img_mmbr_avatar_user);
			}catch(OutOfMemoryError ex){
				Logger.timeTraceArgs(TAG, ex.getMessage());
			}
            if(avatarBitmap != null) {
                profileImageView.setImageBitmap(BitmapUtils.toCircle(avatarBitmap));
            }
        }

		if(!TextUtils.isEmpty(user.getLastName())) {
			this.nameView.setText(user.getLastName());
		}

		// Male is the default. An empty gender shows male, and only an exact match with the
		// database's female string shows female, so any other stored value also shows male.
		String gender = getString(R.string.user_gender_male);
		if(!TextUtils.isEmpty(user.getGender())){
			if(user.getGender().equals(getString(R.string.user_gender_female_fromdb))) {
				gender = getString(R.string.user_gender_female);
			} else {
				gender = getString(R.string.user_gender_male);
			}
		}
		this.genderView.setText(gender);

		if(!TextUtils.isEmpty(user.getBirthday())) {
			String birthdayValue = FC_2206_MemberInfo_PerfectInfo.formatDisplayDate(user.getBirthday());
			this.birthdayView.setText(birthdayValue);
		}

		// The location text is the province name, then a space and the city name, and each part is
		// added only if its id and its looked-up name are non-empty. For example, names "P" and
		// "C" give "P C", a city alone gives " C" with a leading space, and neither gives an empty
		// string.
		String provinceId = user.getProvinceId();
		String cityId = user.getCityId();
		String provinceName = "";
		if(!TextUtils.isEmpty(provinceId)) {
			if(!TextUtils.isEmpty(addressData.getProvinceName(provinceId))) {
				provinceName = addressData.getProvinceName(provinceId);
			}
		}
		if(!TextUtils.isEmpty(cityId)) {
			if(!TextUtils.isEmpty(addressData.getCityName(cityId))) {
				provinceName += " " + addressData.getCityName(cityId);
			}
		}
		this.locationView.setText(provinceName);

		if(!TextUtils.isEmpty(user.getCustUniversity())) {
			this.universityView.setText(user.getCustUniversity());
		}

		if(!TextUtils.isEmpty(user.getCustCollege())) {
			this.collegeView.setText(user.getCustCollege());
		}

		if(!TextUtils.isEmpty(user.getCustMajors())) {
			this.majorView.setText(user.getCustMajors());
		}

		if(!TextUtils.isEmpty(user.getCustEnterYear())) {
			this.enterYearView.setText(user.getCustEnterYear());
		}

	}

	/**
	 * The back arrow reports the edit result and navigates back the same way onBackPressed does.
	 * The right button uses the same drawable for both of its states and opens the edit screen
	 * with request code 2.
	 */
	private void initTitleBar() {
		this.titleBar.setTitle(this.getString(R.string.member_info_title));
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(modified){
					FC_2206_MemberInfo_Show.this.setResult(RESULT_OK);
				}else{
					FC_2206_MemberInfo_Show.this.setResult(RESULT_CANCELED);
				}
				NaviEngine.doJumpBack(FC_2206_MemberInfo_Show.this.activity);
			}
		};
		this.titleBar.setBackListener(backListener);
		this.titleBar.setBackBtnVisiable(View.VISIBLE);
		this.titleBar.setRightBtnVisiable(View.VISIBLE);
		View.OnClickListener modifyListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Records a statistics event with its feedback message before the jump.
				WinStatUtils.addEvent(FC_2206_MemberInfo_Show.this.activity,
						"FC-2206-PerfectInfo", FeedbackMessages
								.getMessage("FC-2206-PerfectInfo"));
				Intent intent = new Intent(
						FC_2206_MemberInfo_Show.this.activity,
						FC_2206_MemberInfo_PerfectInfo.class);
				NaviEngine.doJumpForwardWithResult(
						FC_2206_MemberInfo_Show.this.activity, intent, 2);
			}
		};

		Drawable modifyDrawable = this.getResources().getDrawable(R.drawable.wincrm_bg_titlebar_rightbtn_modify);
		this.titleBar.setRightButtons("", modifyDrawable, modifyDrawable);
		this.titleBar.setRightBtnListener(modifyListener);
		this.titleBar.setRightBtnEnabled(true);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-enables the edit button. On RESULT_OK, whatever the request code, it marks the
		// profile modified and redraws it from the updated user.
		titleBar.setRightBtnEnabled(true);
		if (resultCode == RESULT_OK) {
			modified = true;
			showUserInfo();
		}
	}
	
	@Override
	public void onBackPressed() {
		if(modified){
			FC_2206_MemberInfo_Show.this.setResult(RESULT_OK);
		}else{
			FC_2206_MemberInfo_Show.this.setResult(RESULT_CANCELED);
		}
		NaviEngine.doJumpBack(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wincrm_acvt_mmbr_fc2206_show_layout);

		this.activity = this;
		// A custom-region channel reads its province and city list from its own file; other
		// channels pass null to CityManager.
		addressData = CityManager.getInstance(net.zenvotro.component.ChannelChecks.isCustomRegionChannel() ? "/afiles/province_city_loreal.txt" : null);
		// When the region data holds no cities, RegionCache is told to load the default province
		// and city file.
		if(addressData.getCities().size() == 0) {
			RegionCache.getInstance(this).startLoad(new String[]{"/afiles/province_city.txt"});
		}
		this.userManager = UserManager.getInstance(this);
		this.setPageInfo("FC_2206", null, null);
		this.setPageDescription(this.getString(R.string.member_info_title));

		// The loader must exist before showUserInfo runs, because showUserInfo hands it to
		// loadAvatar; this activity is the loader's listener.
		imageLoader = new ImageLoader(this);
		imageLoader.setListener(this);

		// initViews must run before initTitleBar and showUserInfo, since both use the bound views.
		this.initViews();
		this.initTitleBar();

		showUserInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		addressData = null;
		// Only the default avatar decoded in showUserInfo is kept in this field. Images from the
		// loader are not held, so only this one is recycled.
		if (this.avatarBitmap != null && !this.avatarBitmap.isRecycled()) {
			this.avatarBitmap.recycle();
			this.avatarBitmap = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Guarded here against a missing current user, unlike showUserInfo.
		if (this.userManager.getCurrentUser() != null) {
			this.profileNameView.setText(this.userManager.getCurrentUser()
					.getMobile());
		}
	}
}
