/*
 * Drives the member header card: it shows the current user's avatar, name, card tier, card number
 * and points, and lets the user replace the avatar. Tapping the avatar opens a camera-or-gallery
 * chooser when a user is loaded, otherwise the login screen. The chosen image goes to the system
 * crop activity, and the cropped bitmap is shown at once, encoded and uploaded.
 * handleActivityResult routes each result by request code, and the upload callback hands off to
 * onUploadResult through a ForegroundTask. refreshUserInfo must run first, since uploads and the
 * chooser depend on the user field it sets.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.UUID;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.UserAvatarViewBase;

/**
 * Acts both as the chooser dialog's item listener and as the click listener for the avatar and
 * info views.
 */
public class AysHeadPicView extends UserAvatarViewBase implements DialogInterface.OnClickListener, View.OnClickListener{

	private UserManager userMgr;
	
	private View contentView;
	private TextView infoView;
	private TextView nameView;
	private TextView typeView;
	private TextView cardNoView;
	private TextView totalPointView;
	private TextView aviPointView;
	
	private ImageView headPicView;
	
	/**
	 * Holds the circular bitmap currently shown; it is recycled before being replaced in
	 * onHeadBitmapLoaded and when listeners are unregistered.
	 */
	private Bitmap headBitmap;
	/**
	 * Set only by refreshUserInfo; null blocks uploads and sends avatar taps to the login screen.
	 */
	private CustomerInfo user;

	/**上传的源图片数据*/
	private byte[] uploadImageData;
	/**上传的文件名*/
	private String uploadFileName;
	
	/**头像宽度*/
	private int headPicWidth;
	
	/**打开相机的请求码*/
	private final static int REQUEST_CAMERA 	= R.array.pic_get_ways - 1;
	/**打开照片库的请求码*/
	private final static int REQUEST_PICK_PHOTO = REQUEST_CAMERA - 1;
	/**裁剪的请求码*/
	private final static int REQUEST_CROP 		= REQUEST_CAMERA - 2;
	
	/**挑选图片来源的对话框*/
	private Dialog pickDialog;
	/***相机图片路径**/
	private Uri cameraImageUri;

	/**
	 * The layout is inflated through the inherited activity field with a null parent; headPicWidth
	 * comes from a dimension resource, and half of it becomes the avatar circle's radius.
	 */
	public AysHeadPicView(Activity context) {
		super(context);
		
		userMgr = UserManager.getInstance(context);
		contentView = LayoutInflater.from(activity).inflate(R.layout.wincrm_acvt_mmbr_ays_headpic_layout, null);
		infoView = (TextView) contentView.findViewById(R.id.ays_mmbr_headpic_info_view);
		infoView.setOnClickListener(this);
		headPicView = (ImageView) contentView.findViewById(R.id.ays_mmbr_headpic_imgview);
		headPicView.setOnClickListener(this);
		nameView = (TextView) contentView.findViewById(R.id.ays_mmbr_headpic_name_view);
		typeView = (TextView) contentView.findViewById(R.id.ays_mmbr_headpic_type_view);
		cardNoView = (TextView)	contentView.findViewById(R.id.ays_mmbr_headpic_cardno_view);
		totalPointView = (TextView) contentView.findViewById(R.id.ays_mmbr_headpic_totalpoint_view);
		aviPointView =	(TextView) contentView.findViewById(R.id.ays_mmbr_headpic_avipoint_view);
		headPicWidth = context.getResources().getDimensionPixelSize(R.dimen.headpic_width_me);
	}
	
	/**
	 * 裁剪图片
	 */
	private void cropImage(Uri uri){
		// Asks the system crop activity for a square 1:1 crop of 200x200 pixels, returned inline
		// as a bitmap in the "data" extra, which handleActivityResult reads under REQUEST_CROP.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		NaviEngine.doJumpForwardWithResult(activity, intent, REQUEST_CROP);
	}

	@Override
	public View getView() {
		return contentView;
	}
	
	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped for all three request codes, so nothing is
		// cropped or uploaded.
		if(resultCode != android.app.Activity.RESULT_OK)
			return;
		
		// All three request codes are offset from the same resource id, so they differ from one
		// another: a gallery result is cropped from its returned uri, a camera result from the
		// stored file uri, and a crop result is shown and uploaded.
		if(requestCode == REQUEST_PICK_PHOTO){
			if(data != null){
				cropImage(data.getData());
			}
		}else if(requestCode == REQUEST_CAMERA){
			// cameraImageUri was set in the dialog handler before the capture intent, since the
			// camera writes to the file named in EXTRA_OUTPUT.
			cropImage(cameraImageUri);
		}else if(requestCode == REQUEST_CROP){
			if(data != null){
				Bitmap bm = (Bitmap) data.getParcelableExtra("data");
				if(bm != null){
					// Shows the new avatar right away, before the upload finishes.
					onHeadBitmapLoaded(bm);
					// Kept in fields so uploadPicture can read them; a random UUID gives each
					// upload a distinct file name.
					uploadImageData = BitmapUtils.toPngBytes(bm);
					uploadFileName =  UUID.randomUUID().toString()+".jpg";
					uploadPicture();
				}
			}
		}
	}
	
	/** 上传头像到服务器*/
	private void uploadPicture(){
		// Returns silently when no user is loaded or no image was prepared.
		if(user == null || uploadImageData == null || TextUtils.isEmpty(uploadFileName))
			return;
		
		showLoading(R.string.upload_picture_waitting);
		
		// The user record is serialised with CustomerInfo.toJsonArray and sent together with the
		// image bytes and file name.
		userMgr.uploadData(CustomerInfo.toJsonArray(user), uploadImageData, uploadFileName, new UserCallback() {
			@Override
			public void onResult(final ResponseParser response, final String message, final Object data) {
				// Wrapped in a ForegroundTask so onUploadResult runs from its onForeground
				// callback rather than directly inside the upload callback.
				new ForegroundTask() {
					@Override
					public void onForeground() {
						onUploadResult(response, message);	
					}
				}.start();
			}
		});
	}
	
	private void onUploadResult(ResponseParser response, String msg){
		// The loading dialog is closed on every outcome before any toast is shown.
		dismissLoading();
		// An error of 0 counts as success; any other value shows the server message, or a fixed
		// failure text when that message is empty.
		if(response.error == 0){
			ToastHelper.showMessage(activity, R.string.member_info_update_headpic);
			// 更新头像
			if(user != null){
				// Only onLoadingComplete acts, replacing headBitmap with a circular copy of the
				// downloaded image; on failure or cancel the locally cropped avatar stays in
				// place.
				com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
					@Override
					public void onLoadingCancelled(String uri, View view) {
					}
					@Override
					public void onLoadingFailed(String uri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
					}
					@Override
					public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
						headBitmap = BitmapUtils.toCircleOfRadius(
								bitmap, headPicWidth/2);
								
						headPicView.setImageBitmap(headBitmap);
					}
					
					@Override
					public void onLoadingStarted(String uri, View view) {
						
					}
				};
				// Reads the head picture URL from the manager's current user rather than from the
				// cached user field.
				ImageLoader.getInstance().displayImage(userMgr.getCurrentUser().getHeadPic(), headPicView, listener);
			}
		}else{
			String tip = TextUtils.isEmpty(msg) ? activity.getString(R.string.user_sign_failed_img) : msg;
			ToastHelper.showMessage(activity, tip);
		}
	}
	
	@Override
	protected void onHeadBitmapLoaded(Bitmap head){
		if(head != null){
			if(headBitmap != null && !headBitmap.isRecycled()){
				headPicView.setImageBitmap(null);
				headBitmap.recycle();
			}
			headBitmap = BitmapUtils.toCircleOfRadius(head, headPicWidth/2);
			headPicView.setImageBitmap(headBitmap);
		}
	}
	
	/**
	 * Applies to the info, name, type and card number views; the two point views keep their own
	 * colour.
	 */
	private void setTextColors(int color){
		infoView.setTextColor(color);
		nameView.setTextColor(color);
		typeView.setTextColor(color);
		cardNoView.setTextColor(color);
	}

	@Override
	public void refreshUserInfo() {
		// Resets to the default avatar first, so that image stays when no user is loaded and shows
		// until loadAvatar supplies a picture.
		headPicView.setImageResource(getDefaultAvatarRes());
		user = userMgr.getCurrentUser();
		if(user != null){
			nameView.setText(getDisplayName(user));
				loadAvatar(user);
				
			// Customer type "2" selects the silver card style and "3" the gold one, both with
			// black text; any other value, including null, falls back to the regular card with
			// white text.
			if("2".equals(user.getCustomerType())){
				contentView.setBackgroundResource(R.drawable.wincrm_img_background_headpic_silver);
				typeView.setText(R.string.vip_silver_card);
				setTextColors(Color.BLACK);
			}else if("3".equals(user.getCustomerType())){
				contentView.setBackgroundResource(R.drawable.wincrm_img_background_headpic_golden);
				typeView.setText(R.string.vip_golden_card);
				setTextColors(Color.BLACK);
			}else{
				contentView.setBackgroundResource(R.drawable.wincrm_img_background_headpic);
				typeView.setText(R.string.vip_regular_card);
				setTextColors(Color.WHITE);
			}
			
			cardNoView.setText(activity.getString(R.string.mmbr_card_no) + user.getCardNo());
			// Total points are shown as label, a space, then the value; available points are
			// passed to the member_selected_gifts string as its format argument.
			totalPointView.setText(activity.getString(R.string.user_totalscore)+" " + user.getTotalPoints());
			int availableScore = user.getAvailableScore();
            aviPointView.setText(activity.getString(R.string.member_selected_gifts, availableScore));

		}
	}
	
	@Override
	protected void unregisterListener() {
		super.unregisterListener();
		if(headBitmap != null && !headBitmap.isRecycled()){
			headBitmap.recycle();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = null;
		// which is the item index from R.array.pic_get_ways: 0 starts the camera, 1 the gallery
		// picker, and any other index does nothing.
		switch (which) {
		case 0: //从相机获取照片
			// Each capture writes to the same file in StoragePaths.imagesDir, replacing the
			// previous one; the uri is kept for the crop step.
			cameraImageUri = Uri.fromFile(new File(StoragePaths.imagesDir, "aystmp.jpg"));
			intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			NaviEngine.doJumpForwardWithResult(activity, intent, REQUEST_CAMERA);
			break;
		case 1: //从相册获取照片
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			NaviEngine.doJumpForwardWithResult(activity, intent, REQUEST_PICK_PHOTO);
			break;
		}
	}

	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		Intent intent;
		// Avatar taps need a loaded user; without one the login screen opens instead of the
		// chooser.
		if(id == R.id.ays_mmbr_headpic_imgview) {
			WinStatUtils.addEvent(activity, "FC_2000_CHANGE_PIC", activity.getString(R.string.fc_2000_change_pic));
	     	if(user != null){
				//从相机或照片库获取头像
				showPickDialog();
			}else{ //未登录
				NaviEngine.doJumpToLogin(activity, -1);
			}
		}else if(id == R.id.ays_mmbr_headpic_info_view){
			WinStatUtils.addEvent(activity, "FC_2000_EDIT", activity.getString(R.string.mall_product_buy_now));
			intent = new Intent(activity, FC_AYS_MemberInfoActivity.class);
			NaviEngine.doJumpForward(activity, intent);	
		}
	}

	private void showPickDialog(){
		// The dialog is built once and reused, with this object receiving the chosen item index.
		if(pickDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setItems(activity.getResources().getStringArray(R.array.pic_get_ways), this);
			pickDialog = builder.create();
		}
		pickDialog.show();
	}
	
}
