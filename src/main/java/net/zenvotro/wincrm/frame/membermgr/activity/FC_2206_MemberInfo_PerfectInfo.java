/*
 * Android screen where the signed-in member edits their profile and uploads only the fields that
 * changed: name, gender, region, birthday, avatar, university, college, major and entry year.
 * onCreate loads the city data, finds the views and then fills them from UserManager's current
 * user. Avatar images go gallery or camera, then a 250x250 crop (request codes 1, 2, 4), and end
 * as PNG bytes kept for the upload. A second path (codes 7, 8, 9) crops to 90x90 and writes a JPEG
 * to external storage. submitUserInfo compares a copy of the user against the inputs, uploads on
 * any difference, stores the server's reply and jumps back with RESULT_OK.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.CitySelector;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.region.RegionCache;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.BottomMenuWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_2206_MemberInfo_PerfectInfo extends WinStatBaseActivity
		implements ImageLoader.LoadListener, BottomMenuWindow.BottomMenuListener {

	private static final String TAG = FC_2206_MemberInfo_PerfectInfo.class.getSimpleName();

	/**
	 * Seeded from the current user by bindUserInfo and replaced by the city selector callback;
	 * submitUserInfo compares them with the stored ids to detect a region change.
	 */
	private String provinceCode;
	private String cityCode;
	private UserManager userManager;
	/**
	 * Province and city lookup; a channel check picks which data file CityManager is built from,
	 * and onDestroy nulls it.
	 */
	private CityManager areaData;

	private TitleBarView titleBar;
	private EditText nameEdit;
	private Spinner genderSpinner;
	private TextView locationView;
	private TextView birthdayView;
	private ImageView avatarView;
	private EditText universityEdit;
	private EditText collegeEdit;
	private EditText majorEdit;
	private Spinner enterYearSpinner;

	private BottomMenuWindow photoPopup;
	private ImageLoader imageLoader;
	private Bitmap photoBitmap;
	/**
	 * Set after a crop so the next onImageLoaded result, such as a still-pending download of the
	 * old head picture, does not overwrite the new local avatar; it is consumed by the first
	 * non-null image.
	 */
	private boolean skipImageUpdate = false;
	/**
	 * Stays null unless a code-4 crop completed; it is passed to uploadData on every submit, along
	 * with photoFileName.
	 */
	private byte[] photoBytes = null;
	private String photoFileName = "";
	/**
	 * Forces an upload and keeps headPic in the outgoing copy; without it submitUserInfo blanks
	 * headPic.
	 */
	private boolean photoChanged = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it (upload results,
	 * avatar refresh) run where views may be touched.
	 */
	private Handler uiHandler = new Handler();
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Codes 7 to 9 drive the storage-based crop path and are kept apart from the codes 1, 2 and 4
	 * used by the avatar path, so the two blocks in onActivityResult never both act on one result.
	 */
	private static final int IMAGE_REQUEST_CAMERA = 8;
	private static final int IMAGE_BEFORE_CROP = 7;
	private static final int IMAGE_AFTER_CROP = 9;

	/**
	 * Fallbacks returned when a non-empty date string fails to parse, in display and storage
	 * format respectively.
	 */
	private static String defaultDate = "1995-06-11";
	private static String defaultStorageDate = "19950611";
	private static String displayFormat = "yyyy-MM-dd";
	private static String storageFormat = "yyyyMMdd";

	/**
	 * Order defines spinner positions: index 0 is male, 1 female, matching the adapter built in
	 * initViews and the position test in submitUserInfo.
	 */
	private int[] genderResIds = { R.string.user_gender_male, R.string.user_gender_female };

	/**
	 * Held in display format (yyyy-MM-dd); bindUserInfo replaces this initial value with "" or the
	 * user's formatted birthday, and the date picker writes it.
	 */
	private String birthday = "1995-06-11";
	/**
	 * Decoded lazily by getDefaultAvatar and recycled in onDestroy.
	 */
	private Bitmap defaultAvatar;
	/**
	 * Built once on first use and reused, so later openings show the dialog's own last state
	 * rather than a fresh parse of birthday.
	 */
	private Dialog dateDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.wincrm_acvt_mmbr_fc2206_perfect_layout);
        activity = this;

		setPageInfo("FC_2206", null, null);

		setPageDescription(getString(R.string.member_info_title));

		// 城市数据
		areaData = CityManager.getInstance(ChannelChecks.isLoreal()
				? "/afiles/province_city_loreal.txt" : null);

		// With no cities in memory, start the shared region cache loading the generic
		// province/city file so the selector has data.
		if (areaData.getCities().size() == 0) {
			RegionCache.getInstance(this).startLoad(
					new String[] { "/afiles/province_city.txt" });
		}

		userManager = UserManager.getInstance(this);
		imageLoader = new ImageLoader(this);
		imageLoader.setListener(this);

		// initViews finds the views that bindUserInfo fills, so it must run first.
		initTitleBar();
		initViews();
		// Cleared before binding so the first head-picture load is allowed to reach the avatar
		// view.
		skipImageUpdate = false;
		bindUserInfo();
	}

	@Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller nothing was saved; the success path sets RESULT_OK
        // instead.
        setResult(RESULT_CANCELED);
        NaviEngine.doJumpBack(activity);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Two independent blocks handle every result: the first only for RESULT_OK and codes 1, 2
		// and 4, the second for anything not cancelled and codes 7, 8 and 9. Example: a gallery
		// pick returns code 1, cropAvatar starts code 4, and the code-4 result becomes the new
		// avatar.
		if (resultCode == RESULT_OK) {
			// 1: gallery pick, 2: camera capture, 4: avatar crop
			if (requestCode == 1) {
				if (data != null) {
					cropAvatar(data.getData());
				}
			} else if (requestCode == 2) {
				if (data != null) {
					cropAvatar(data.getData());
				}
			} else if (requestCode == 4) {
				if (data != null) {
					// Marking the change makes submitUserInfo upload even if no text field
					// changed.
					photoChanged = true;

					// Recycle the previous crop before replacing the reference, otherwise its
					// pixels stay allocated until collected.
					if (photoBitmap != null && !photoBitmap.isRecycled()) {
						photoBitmap.recycle();
					}

					// With return-data set in cropAvatar, the cropper returns the bitmap itself
					// under the "data" extra.
					photoBitmap = data.getParcelableExtra("data");

					photoBytes = BitmapUtils.toPngBytes(photoBitmap);
					// A random UUID name gives each uploaded avatar a distinct file name.
					photoFileName = UUID.randomUUID().toString() + ".png";
					skipImageUpdate = true;

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							avatarView.setImageBitmap(BitmapUtils.toCircle(photoBitmap));
						}
					});
				}
			}
		}
		
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case IMAGE_BEFORE_CROP:
					if (data != null) {
						this.cropPicture(data.getData());
					}
					break;
				case IMAGE_REQUEST_CAMERA:
					// The camera path reads faceImage.jpg from the external storage root, so it
					// needs mounted storage; otherwise the user gets a toast and no crop starts.
					if (isSdcardMounted()) {
						String smallPath = Environment.getExternalStorageDirectory() + "/faceImage.jpg";
						this.cropPicture(Uri.fromFile(new File(smallPath)));
					} else {
						ToastHelper.showMessage(activity, R.string.no_sdcard_for_imgs);
					}
					break;
				case IMAGE_AFTER_CROP:
					if (data != null) {
						try {
							// An IOException while writing the file is only logged; the avatar
							// view may already show the new image.
							saveCroppedAvatar(data);
						} catch (IOException e) {
							Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
						}
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Starts the system crop action for a square 90x90 result returned inline, reporting back
	 * under IMAGE_AFTER_CROP. Unlike cropAvatar it calls startActivityForResult directly rather
	 * than going through NaviEngine.
	 */
	public void cropPicture(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 90);
		intent.putExtra("outputY", 90);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, IMAGE_AFTER_CROP);
	}

	/**
	 * Shows the cropped bitmap uncircled and overwrites faceImage.jpg in external storage with a
	 * quality-100 JPEG. The file is deleted and recreated so no old bytes remain, and the stream
	 * is closed in finally even if compress fails. photoBytes and photoChanged are not touched, so
	 * this image is not part of the next upload.
	 */
	private void saveCroppedAvatar(Intent data) throws IOException {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			avatarView.setImageBitmap(photo);
			File file = new File(Environment.getExternalStorageDirectory() + "/faceImage.jpg");
			file.delete();
			file.createNewFile();
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				fileOutputStream.flush();
			} finally {
				IoUtils.closeOutputStream(fileOutputStream);
			}
		}
	}

	@Override
	public void onItemSelected(int itemNo) {
		if (itemNo == 0) {
			// 从相册中选择
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			NaviEngine.doJumpForwardWithResult(this, intent, 1);
		} else if (itemNo == 1) {
			// 从相机中获取
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			NaviEngine.doJumpForwardWithResult(this, cameraIntent, 2);
		} else if (itemNo == 3) {
			dismissPhotoPopup();
		}
	}

	@Override
	public void onStateChanged(int cmdId) {
	}

	@Override
	public void onImageLoaded(int cmdId, String uri, Bitmap bmp) {
		// Null bitmaps are ignored. A skipped load is consumed once, so only the first image after
		// a crop is suppressed.
		if (bmp != null) {
			if (skipImageUpdate) {
				skipImageUpdate = false;
			} else {
				avatarView.setImageBitmap(BitmapUtils.toCircle(bmp));
			}
		}
	}

	/**
	 * Keeps its own copy of the item array to fill the closed spinner view with grey 16-size text
	 * and fixed pixel padding; drop-down rows keep ArrayAdapter's default handling.
	 */
	private static class dummySpinnerAdapter extends ArrayAdapter<String> {

		String[] items = new String[0];
		Context context;

		public dummySpinnerAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
			this.items = objects;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one and inflates the platform spinner item only
			// when none exists.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}

			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(items[position]);
			textView.setTextColor(0xff515151);
			textView.setTextSize(16f);
			int horizontalPadding = 20;
			int verticalPadding = 16;
			textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releasing both bitmaps here frees their pixel memory at once rather than waiting for
		// collection.
		areaData = null;

		if (photoBitmap != null && !photoBitmap.isRecycled()) {
			photoBitmap.recycle();
			photoBitmap = null;
		}

		if (defaultAvatar != null && !defaultAvatar.isRecycled()) {
			defaultAvatar.recycle();
			defaultAvatar = null;
		}
	}

	/**
	 * Requests a 250x250 square PNG crop without face detection, returned inline, under request
	 * code 4; the result lands in the first block of onActivityResult.
	 */
	private void cropAvatar(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "PNG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		NaviEngine.doJumpForwardWithResult(this, intent, 4);
	}

	/**
	 * Static so it can run from any context: it reads the stored user info and queues the
	 * head-picture URL with the loader. A null user or an empty URL loads nothing, so
	 * onImageLoaded is never called; results arrive through the loader's listener.
	 */
	public static void loadHeadPic(Context activity, ImageLoader loader) {
		CustomerInfo ci = UserManager.getUserInfo(activity);
		if (ci != null) {
			String url = ci.getHeadPic();
			if (url != null && !url.equals("")) {
				ArrayList<String> urls = new ArrayList<String>();
				urls.add(url);
				loader.loadImages(urls, (ImageSize) null, (DisplayImageOptions) null);
			}
		}
	}

	/**
	 * Copies seven fields from the first element of the reply's "customer" array into the current
	 * user, persists the whole user and reloads the head picture. Any missing key throws, and the
	 * exception is only logged; fields set before the failure keep their new values.
	 */
	private void saveUserInfo(String content) {
		try {
			JSONObject jobj = new JSONObject(content);

			// The value is read as a string and parsed again into an array.
			JSONArray jarr = new JSONArray(jobj.getString("customer"));
			CustomerInfo newInfo = UserManager.getInstance(activity)
					.getCurrentUser();

			newInfo.setHeadPic(jarr.getJSONObject(0).getString("headPic"));
			newInfo.setCustMajors(jarr.getJSONObject(0).getString("custMajors"));
			newInfo.setCustUniversity((jarr.getJSONObject(0)
					.getString("custUniversity")));
			newInfo.setCustCollege(jarr.getJSONObject(0).getString(
					"custCollege"));
			newInfo.setCustEnterYear(jarr.getJSONObject(0).getString(
					"custEnterYear"));
			newInfo.setGender(jarr.getJSONObject(0).getString("gender"));
			newInfo.setLastName(jarr.getJSONObject(0).getString("lastName"));

			UserInfoStore.storeUserInfo(
					activity,
					CustomerInfo.toJsonArray(
							UserManager.getInstance(activity).getCurrentUser())
							.toString());
			loadHeadPic(activity, imageLoader);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}
	}

	/**
	 * Returns the cached bitmap or decodes it once. Out of memory is caught and null is returned,
	 * which is why callers test for null before drawing.
	 */
	private Bitmap getDefaultAvatar() {
		if (defaultAvatar != null) {
			return defaultAvatar;
		}

		try {
			defaultAvatar = BitmapFactory.decodeResource(getResources(),
					R.drawable.component_img_mmbr_avatar_user);
		} catch (OutOfMemoryError e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}

		return defaultAvatar;
	}

	@SuppressWarnings("deprecation")
	private void submitUserInfo() {
		// A JSON round-trip gives a separate copy, so edits here change the current user only
		// after the server accepts them in saveUserInfo.
		CustomerInfo update = CustomerInfo.fromJson(
				activity,
				CustomerInfo.toJsonArray(userManager.getCurrentUser()).toString());

		// 0 means nothing differs from the stored user; any detected change sets it to 1, and only
		// then is an upload made.
		int update_flag = 0;

		if (photoChanged) {
			update_flag = 1;
		} else {
			// Without a new photo the head picture is blanked in the outgoing copy.
			update.setHeadPic("");
		}

		String name = nameEdit.getText().toString();

		// Name, university, college and major are checked in that order; the first empty one shows
		// a dialog and returns, dropping every change collected so far in the copy. The check uses
		// the untrimmed text, so a value of only spaces passes and is stored as an empty string
		// after trim.
		if (TextUtils.isEmpty(name)) {
			OneButtonOptions options = new OneButtonOptions();
			options.message = getString(R.string.member_hint_name);
			DialogFactory.createOneButtonDialog(activity, options);
			return;
		} else if (update.getLastName() == null
				|| !update.getLastName().equals(name.trim())) {
			update.setLastName(name.trim());
			update_flag = 1;
		}

		// Spinner position 0 maps to the stored male value and any other position to the stored
		// female value, so an empty stored gender always counts as a change.
		String gender = getString(genderSpinner.getSelectedItemPosition() == 0
				? R.string.user_gender_male_fromdb : R.string.user_gender_female_fromdb);
		if (TextUtils.isEmpty(update.getGender())) {
			update.setGender(gender);
			update_flag = 1;
		} else {
			if (!update.getGender().equals(gender)) {
				update.setGender(gender);
				update_flag = 1;
			}
		}
		// TextUtils.equals treats two nulls as equal, so a user who never had a region and never
		// picked one causes no change.
		if (!TextUtils.equals(provinceCode, update.getProvinceId())
				|| !TextUtils.equals(cityCode, update.getCityId())) {
			update.setProvinceId(provinceCode);
			update.setCityId(cityCode);
			update_flag = 1;
		}

		String university = universityEdit.getText().toString();

		if (TextUtils.isEmpty(university)) {
			OneButtonOptions options = new OneButtonOptions();
			options.message = getString(R.string.member_hint_university);
			DialogFactory.createOneButtonDialog(activity, options);
			return;
		} else if (update.getCustUniversity() == null
				|| !update.getCustUniversity().equals(university.trim())) {
			update.setCustUniversity(university.trim());
			update_flag = 1;
		}
		
		String college = collegeEdit.getText().toString();

		if (TextUtils.isEmpty(college)) {
			OneButtonOptions options = new OneButtonOptions();
			options.message = getString(R.string.member_hint_college);
			DialogFactory.createOneButtonDialog(activity, options);
			return;
		} else if (update.getCustCollege() == null
				|| !update.getCustCollege().equals(college.trim())) {
			update.setCustCollege(college.trim());
			update_flag = 1;
		}
		
		String major = majorEdit.getText().toString();

		if (TextUtils.isEmpty(major)) {
			OneButtonOptions options = new OneButtonOptions();
			options.message = getString(R.string.member_hint_major);
			DialogFactory.createOneButtonDialog(activity, options);
			return;
		} else if (update.getCustMajors() == null
				|| !update.getCustMajors().equals(major.trim())) {
			update.setCustMajors(major.trim());
			update_flag = 1;
		}
		
		// Spinner items are year strings, such as the current year at position 0, so the selected
		// text is stored directly.
		if (enterYearSpinner.getSelectedItem() != null && enterYearSpinner.getSelectedItem().toString() != null) {
			String custEnterYear = enterYearSpinner.getSelectedItem().toString().trim();
			if (update.getCustEnterYear() == null
					|| !update.getCustEnterYear().equals(custEnterYear)) {
				update.setCustEnterYear(custEnterYear);
				update_flag = 1;
			}
		}

		// 生日 (stored as yyyyMMdd)
		if (!TextUtils.isEmpty(birthday)
				&& !TextUtils.equals(toStorageDate(birthday), update.getBirthday())) {
			update.setBirthday(toStorageDate(birthday));
			update_flag = 1;
		}

		if (update_flag == 1) {
			Logger.debugObjects(new Object[]{TAG, "begin update the user info"});
			showProgress();
			// The update copy is sent together with photoBytes and photoFileName.
			userManager.uploadData(CustomerInfo.toJsonArray(update),
					photoBytes, photoFileName, new UserCallback() {

						@Override
						public void onResult(final ResponseParser result,
								final String e, Object ex) {
							// The result is read on the callback's thread and then posted to
							// uiHandler, since the dialogs and views must be touched on the main
							// thread.
							final String content = result.content;
							final int error = result.error;
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									hideProgress();
									if (error == 0) {
										try {
											JSONObject obj = new JSONObject(
													content);
											// The reply's customer array is stored first;
											// saveUserInfo then parses the same reply again and
											// stores the merged current user, so the merged copy
											// is the one left in storage.
											if (obj.has("customer")) {
												JSONArray jsArray = obj.getJSONArray("customer");
												UserInfoStore.storeUserInfo(
														activity,
														jsArray.toString());
											}
										} catch (JSONException je) {
											Logger.timeTraceArgs(new String[]{TAG, je.getMessage()});
										}

										if (photoBitmap != null && !photoBitmap.isRecycled()) {
											photoBitmap.recycle();
										}
										saveUserInfo(content);

										OneButtonOptions options = new OneButtonOptions();
										options.message = getString(R.string.member_info_update_ok);
										options.buttonCallback = new Runnable() {

											@Override
											public void run() {
												// Leaving only after the dialog button is pressed
												// lets the caller see RESULT_OK once the user has
												// read the message.
												activity.setResult(RESULT_OK);
												NaviEngine.doJumpBack(activity);
											}
										};
										DialogFactory.createOneButtonDialog(activity, options);
									} else {
										String msg = ErrorCodes.getErrorMessage(activity, error);
										OneButtonOptions options = new OneButtonOptions();
										// Text mapped from the error code is preferred; when none
										// exists, the callback's own message is shown.
										options.message = TextUtils.isEmpty(msg) ? e : msg;
										DialogFactory.createOneButtonDialog(activity, options);
									}
								}
							});
						}
					});
		} else {
			ToastHelper.showMessage(this, getString(R.string.member_info_no_update));
		}
	}

	/**
	 * Fills every input from the current user; an empty text field gets its hint instead of a
	 * value.
	 */
	private void bindUserInfo() {
		CustomerInfo user = userManager.getCurrentUser();

		// 显示头像
		if (TextUtils.isEmpty(user.getHeadPic())) {
			if (getDefaultAvatar() != null) {
				avatarView.setImageBitmap(BitmapUtils.toCircle(defaultAvatar));
			}
		} else {
			loadHeadPic(this, imageLoader);
		}
		// 显示姓名
		String lastName = user.getLastName();
		if (!TextUtils.isEmpty(lastName)) {
			nameEdit.setText(lastName);
		}
		// 性别
		int genderResId = R.string.user_gender_male;
		// Any stored gender other than the female value, including none, selects male.
		if (!TextUtils.isEmpty(user.getGender())
				&& user.getGender().equals(getString(R.string.user_gender_female_fromdb))) {
			genderResId = R.string.user_gender_female;
		}

		for (int i = 0; i < genderResIds.length; i++) {
			if (genderResIds[i] == genderResId) {
				genderSpinner.setSelection(i, true);
				break;
			};
		}
		// 所在地
		provinceCode = user.getProvinceId();
		cityCode = user.getCityId();
		String region = "";
		// The display text is the province name, a space and the city name, such as "P C". A
		// province name that is not found leaves " C" with a leading space; an unknown city adds
		// nothing.
		if (!TextUtils.isEmpty(provinceCode)) {
			region = areaData.getProvinceName(provinceCode);
			if (TextUtils.isEmpty(region)) {
				region = "";
			}
		}
		if (!TextUtils.isEmpty(cityCode)) {
			String cityName = areaData.getCityName(cityCode);
			region += TextUtils.isEmpty(cityName) ? "" : " " + cityName;
		}
		locationView.setText(region);

		// 所在学校
		String university = user.getCustUniversity();
		if (!TextUtils.isEmpty(university)) {
			universityEdit.setText(university);
		} else {
			universityEdit.setHint(R.string.member_hint_university);
		}
		
		// 所在院系
		String college = user.getCustCollege();
		if (!TextUtils.isEmpty(college)) {
			collegeEdit.setText(college);
		} else {
			collegeEdit.setHint(R.string.member_hint_college);
		}
		
		// 所在专业
		String major = user.getCustMajors();
		if (!TextUtils.isEmpty(major)) {
			majorEdit.setText(major);
		} else {
			majorEdit.setHint(R.string.member_hint_major);
		}
		
		// 入学年份
		String year = user.getCustEnterYear();
		// Only the ten years offered in initViews can be matched; an older stored year leaves the
		// spinner where it was, and an empty one selects the current year.
		if (!TextUtils.isEmpty(year)) {
			int yearCurrent = Calendar.getInstance().get(Calendar.YEAR);
			for (int i = 0; i < 10; i++) {
				if (year.equals(yearCurrent - i + "")) {
					enterYearSpinner.setSelection(i, true);
				}
			}
		} else {
			enterYearSpinner.setSelection(0, true);
		}
		
		// 生日
		birthday = TextUtils.isEmpty(user.getBirthday()) ? "" : formatDisplayDate(user.getBirthday());
		birthdayView.setText(birthday);
	}

	private void showProgress() {
		// Indeterminate and cancelable: the user can dismiss the dialog with back while the upload
		// keeps running, and hideProgress then finds it already hidden.
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.member_info_update_wait),
				true, true);
	}
	
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void initTitleBar() {

		titleBar = (TitleBarView) this.findViewById(R.id.title_bar);

		titleBar.setTitle(this.getString(R.string.member_info_title));

		// Behaves like onBackPressed, reporting RESULT_CANCELED and going back.
		OnClickListener backListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_CANCELED);
				NaviEngine.doJumpBack(activity);
			}
		};

		titleBar.setBackListener(backListener);

		titleBar.setBackBtnVisiable(View.VISIBLE);
		titleBar.setRightBtnVisiable(View.VISIBLE);

		Resources res;
		Drawable left, right;
		res = getResources();
		right = res
				.getDrawable(R.drawable.wincrm_bg_titlebar_right_modify_iphone);
		// The same drawable serves both right-button images.
		left = right;

		titleBar.setRightButtons("", left, right);
		
		titleBar.setRightBtnListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NaviTreecodeJump jumper = new NaviTreecodeJump(FC_2206_MemberInfo_PerfectInfo.this);
				// Opens the navigation target registered under this tree code.
				jumper.doJump("genghuanshoujitu");
			}
		});
		titleBar.setRightBtnEnabled(true);

	}

	/**
	 * 把存储格式的日期转换成显示格式的日期
	 */
	public static String formatDisplayDate(String date) {
		// Storage format to display format, such as "19950611" to "1995-06-11". Empty input yields
		// today's date, because parseDate returns the current calendar; unparsable input yields
		// defaultDate.
		Calendar calendar = parseDate(storageFormat, date);
		if (calendar != null) {
			SimpleDateFormat format = new SimpleDateFormat(displayFormat);
			return format.format(calendar.getTime());
		} else {
			return defaultDate;
		}
	}

	/**
	 * The reverse of formatDisplayDate: empty input gives today in yyyyMMdd, and a failed parse
	 * gives defaultStorageDate. SimpleDateFormat is lenient by default, so "2001-13-01" rolls over
	 * to "20020101".
	 */
	private String toStorageDate(String dateStr) {
		Calendar calendar = parseDate(displayFormat, dateStr);
		if (calendar != null) {
			SimpleDateFormat format = new SimpleDateFormat(storageFormat);
			return format.format(calendar.getTime());
		} else {
			return defaultStorageDate;
		}
	}

	/**
	 * Returns the current date for empty input, the parsed date on success and null after a parse
	 * error, which callers turn into their default string.
	 */
	private static Calendar parseDate(String formatStr, String dateStr) {
		Calendar calendar = null;
		if (TextUtils.isEmpty(dateStr)) {
			calendar = Calendar.getInstance();
		} else {
			SimpleDateFormat parser = new SimpleDateFormat(formatStr);
			try {
				Date d = parser.parse(dateStr);
				calendar = Calendar.getInstance();
				calendar.setTime(d);
			} catch (ParseException e) {
				Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
			}
		}
		return calendar;
	}

	private void showDatePicker(Calendar calender) {
		if (dateDialog == null) {
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// DatePicker months are zero-based, so month 2 with year 2001 and day 7
					// becomes "2001-03-07".
					birthday = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
					birthdayView.setText(birthday);
				}
			};
			// The start date comes from the calendar passed on the first call only, since later
			// calls reuse the dialog.
			dateDialog = new DatePickerDialog(this, listener, calender.get(Calendar.YEAR), 
					calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
		}
		dateDialog.show();
	}

	@SuppressWarnings("deprecation")
	public void initViews() {
		this.findViewById(R.id.user_infos_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String eventId = "FC-2206-UpdateUserInfo";
						// A stat event is recorded before validation, so it counts taps, not
						// successful saves.
						WinStatUtils.addEvent(activity, eventId,
								FeedbackMessages.getMessage(eventId));
						submitUserInfo();
					}
				});

		avatarView = (ImageView) this.findViewById(R.id.meminfo_profile_img);
		if (TextUtils.isEmpty(UserManager.getInstance(this).getCurrentUser()
				.getHeadPic())) {
			if (getDefaultAvatar() != null) {
				avatarView.setImageBitmap(BitmapUtils.toCircle(defaultAvatar));
			}
		} else {
			loadHeadPic(this, imageLoader);
		}
		this.findViewById(R.id.user_headpic_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WinStatUtils.addEvent(activity, "FH_MY_INFO_EDIT_PHOTO",
						activity.getString(R.string.FH_MY_INFO_EDIT_PHOTO));
				togglePhotoPopup();
			}
		});

		nameEdit = (EditText) this.findViewById(R.id.user_name);
		genderSpinner = (Spinner) this.findViewById(R.id.user_gender);
		// Labels come from genderResIds in the same order, keeping spinner positions aligned with
		// that array.
		dummySpinnerAdapter adapter = new dummySpinnerAdapter(this,
				R.layout.wincrm_item_spinner_layout,
				new String[] { 
						getString(genderResIds[0]), 
						getString(genderResIds[1]), 
		});
		genderSpinner.setAdapter(adapter);
		
		locationView = (TextView) this.findViewById(R.id.user_loc);
		birthdayView = (TextView) this.findViewById(R.id.user_birthday);
		universityEdit = (EditText) this.findViewById(R.id.user_university);
		collegeEdit = (EditText) this.findViewById(R.id.user_college);
		majorEdit = (EditText) this.findViewById(R.id.user_major);
		enterYearSpinner = (Spinner) this.findViewById(R.id.user_enteryear);
		int countofyears = 10;
		String[] years = new String[countofyears];
		int yearCurrent = Calendar.getInstance().get(Calendar.YEAR);
		// Position i holds the current year minus i, so the list runs from the current year back
		// nine years; bindUserInfo relies on this order.
		for (int i = 0; i < countofyears; i++) {
			years[i] = yearCurrent - i + "";
		}
		adapter = new dummySpinnerAdapter(this, R.layout.wincrm_item_spinner_layout, years);
		enterYearSpinner.setAdapter(adapter);

		this.findViewById(R.id.user_loc_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						new CitySelector(
								activity,
								areaData,
								locationView,
								provinceCode,
								cityCode,
								new CitySelector.OnCitySelectedListener() {
									@Override
									public void onCitySelected(String provinceId, String cityId, String address) {
										// Only local state changes here; the new codes are
										// compared and sent by submitUserInfo.
										locationView.setText(address);
										provinceCode = provinceId;
										cityCode = cityId;
									}
								}).show();
					}
				});

		this.findViewById(R.id.user_birthday_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty birthday parses to today, so the picker opens on today's date.
						Calendar calendar = parseDate(displayFormat, birthday);
						showDatePicker(calendar);
					}
				});
	}

	/**
	 * A popup that exists and is showing gets dismissed; in every other case a new one is shown.
	 */
	private void togglePhotoPopup() {
		if (photoPopup != null) {
			if (photoPopup.isShowing()) {
				dismissPhotoPopup();
			} else {
				showPhotoPopup();
			}
		} else {
			showPhotoPopup();
		}
	}

	private void showPhotoPopup() {
		// A new window is created on each show, replacing the reference to any earlier one.
		photoPopup = new BottomMenuWindow(this);
		photoPopup.setMenuListener(this);
		photoPopup.setOutsideTouchable(false);
		photoPopup.setAnimationStyle(R.style.add_vacc_dlg_anim);
		photoPopup.showAtLocation((View) this.findViewById(R.id.bottom_layout),
				Gravity.BOTTOM, 0, 0);
	}

	private void dismissPhotoPopup() {
		if (photoPopup != null) {
			photoPopup.dismiss();
		}
	}

	/**
	 * Only a read-write mount counts; states such as read-only return false.
	 */
	private boolean isSdcardMounted() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

}
