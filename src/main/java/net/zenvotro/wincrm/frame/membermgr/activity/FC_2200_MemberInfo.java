/*
 * Shows and edits the signed-in member's profile (name, gender, birthday, province and city,
 * street address, zip code and avatar), with logout and a password-change link. onCreate sets up
 * managers and views, then either binds the current user into the form or opens the login page and
 * binds once that returns. Network callbacks arrive as messages on MainHandler and AvatarHandler,
 * which hold the activity weakly and run on the main thread. Saving validates the form, compares
 * each value with the stored user, and uploads only when something changed. A new avatar comes
 * from the gallery or camera, passes through a crop activity and onActivityResult, and is sent
 * with that upload.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.libadapter.winchat.WinPushHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.UserBaRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAddress;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.AddressPickerDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.listener.AddressPickerListener;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.BottomMenuWindow;
import net.zenvotro.wincrm.frame.membermgr.points.AwardStore;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2160_ModifyPassword;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the listener for the address picker dialog and the bottom photo menu, so their
 * choices come back through onAddressPicked and onItemSelected.
 */
public class FC_2200_MemberInfo extends WinStatBaseActivity implements AddressPickerListener, BottomMenuWindow.BottomMenuListener
{
    private static final String TAG = FC_2200_MemberInfo.class.getSimpleName();

    private EditText nameInput;

    private TextView birthdayView;

    private EditText addressInput;

    private EditText zipcodeInput;

    private ProgressDialog progressDialog;

    /**
     * These are the cached form values. Text watchers, the pickers and bindUserInfo keep them
     * current. saveUserInfo re-reads them from the views first and clears them again when it
     * finishes.
     */
    private String birthday;

    private String name;

    private String gender;

    private String zipcode;

    private String address;

    private String email;

    private String province;

    private String city;

    private ImageView photoImage;

    /**
     * Dispatches work by message code: 1 is the user sync result, 2 the profile upload result, 3 a
     * refresh, 4 and 5 the focus flags for zip code and name, and 6 the logout result. Because the
     * activity is held weakly, messages that arrive after it has been collected are dropped.
     */
    private static class MainHandler extends Handler
    {
        private final WeakReference<FC_2200_MemberInfo> activityRef;

        public MainHandler(FC_2200_MemberInfo activity)
        {
            this.activityRef = new WeakReference<FC_2200_MemberInfo>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final FC_2200_MemberInfo activity = this.activityRef.get();

            if (activity == null)
            {
                return;
            }

            // Every message, including the focus ones, first closes any wait dialog.
            // dismissWaitDialog does nothing when no dialog is showing.
            activity.dismissWaitDialog();

            switch (msg.what)
            {
            case 1:
                // arg1 carries the server error code, where 0 means success. On failure, obj holds
                // the error text, which is shown in a one-button dialog.
                if (msg.arg1 == 0)
                {
                    activity.enableButtons();
                    activity.refreshUserInfo();
                    activity.needReload = false;
                }
                else
                {
                    OneButtonOptions options = new OneButtonOptions();
                    options.message = (String)msg.obj;
                    DialogFactory.createOneButtonDialog(activity, options);
                }
                break;
            case 2:
                // The upload result's error code is in arg1 and its error text in obj, as posted
                // by UpdateCallback.
                activity.handleUpdateResult(msg);
                break;
            case 3:
                activity.dismissWaitDialog();
                activity.refreshUserInfo();
                break;
            case 4:
                // arg1 is 1 when the field gained focus and 0 when it lost focus. The zip code
                // watcher warns about length only while this flag is set.
                if (msg.arg1 == 0)
                {
                    activity.zipcodeEditing = false;
                }
                else
                {
                    activity.zipcodeEditing = true;
                }
                break;
            case 5:
                if (msg.arg1 == 0)
                {
                    activity.nameEditing = false;
                }
                else
                {
                    activity.nameEditing = true;
                }
                break;
            case 6:

                // obj is the logout response itself, and error 0 means the server accepted the
                // logout.
                ResponseParser logoutResp = (ResponseParser)msg.obj;

                if (logoutResp.error == 0)
                {
                    // The local sign-out happens before the page is left. userManager is the
                    // static field assigned in initManagers, which is why this static class can
                    // reach it directly.
                    userManager.forceLogout(activity);

                    AwardStore.saveAwarded(activity.activity, false);

                    activity.activity.setResult(Activity.RESULT_CANCELED);
                    NaviEngine.doJumpBack(activity.activity);
                    // The push connection is handled in this order: disconnect, clear the stored
                    // contact id, then connect again.
                    WinPushHelper.connect(activity, false);
                    WinPushHelper.clearContactId(activity);
                    WinPushHelper.connect(activity, true);
                }
                else
                {
                    ToastHelper.showMessage(activity.activity, "logout fail");
                }

            default:
                break;
            }
        }
    }

    /**
     * The type picks the text: 1 for loading the user, 6 for logging out, and any other value
     * (saveUserInfo passes 2) for the update text. The dialog is indeterminate and can be
     * cancelled by the user.
     */
    private void showWaitDialog(int type)
    {
        Logger.debugObjects(new Object[] { TAG, "begin show dialog for type: " + type });
        progressDialog = ProgressDialog.show(this, null, 1 == type ? getString(R.string.member_info_get_wait)
            : 6 == type ? getString(R.string.member_info_logout) : getString(R.string.member_info_update_wait), true,
            true);
    }

    /**
     * The reference is cleared after dismissing, so repeated calls from later handler messages do
     * nothing.
     */
    private void dismissWaitDialog()
    {
        Logger.debugObjects(new Object[] { TAG, "hide the dialog" });

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private ImageLoader resourceManager;

    /**
     * Static, but assigned from each instance in initManagers. MainHandler is a static nested
     * class and reads it directly.
     */
    private static UserManager userManager;

    private UpdateCallback updateCallback;

    protected com.nostra13.universalimageloader.core.ImageLoader statHelper;
    
    View.OnClickListener cityClickListener=new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.province_input || id == R.id.city_input) {
                showAddressPicker();
            }
            
        }
    };
    
    
    /**
     * Receives the profile upload result and forwards it to MainHandler as code 2, with the error
     * code in arg1 and the error text in obj, so the result is handled on the handler's thread.
     */
    public class UpdateCallback implements UserCallback
    {

        @Override
        public void onResult(ResponseParser responseContent, String error, Object userData)
        {
            Message msg = mainHandler.obtainMessage(2, responseContent.error, 0, error);
            mainHandler.sendMessage(msg);

            // On success the page marks its data as changed for the back button, recycles the
            // cropped bitmap, and passes the response body to AvatarHandler so it can read the new
            // headPic.
            if (responseContent.error == 0)
            {
                infoChanged = true;

                if (avatarBitmap != null)
                {
                    avatarBitmap.recycle();
                }

                avatarHandler.sendMessage(avatarHandler.obtainMessage(AvatarHandler.WHAT_UPDATE_AVATAR,
                    responseContent.content));
            }
        }
    }

    /**
     * Handles the result of requestCurrentUserSync and forwards it as MainHandler code 1, with the
     * error code and error text.
     */
    public class ResultCallback implements UserCallback
    {
        @Override
        public void onResult(ResponseParser responseContent, String error, Object userData)
        {
            Message msg = mainHandler.obtainMessage(1, responseContent.error, 0, error);
            mainHandler.sendMessage(msg);
        }
    }

    private CityManager provinceCityData;

    private TitleBarView titleBar;

    /**
     * When true, onCreate fetches the user from the server before binding. It is cleared after a
     * successful fetch (code 1) or a successful login (request 2).
     */
    private boolean needReload;

    /**
     * Self reference set in onCreate. Inner listeners and the static handlers use it for results
     * and navigation.
     */
    private Activity activity;

    private String pageCode;

    private String parentCode;

    private LinearLayout photoContainer;

    /**
     * Shows the stored birthday through FC_2206_MemberInfo_PerfectInfo.formatDisplayDate and
     * caches that formatted text. A null or empty birthday leaves the placeholder label, which
     * saveUserInfo treats as missing. The row's divider is hidden.
     */
    private void bindBirthday(CustomerInfo user)
    {
        LinearLayout item = (LinearLayout)findViewById(R.id.birthday);
        birthdayView = (TextView)item.findViewById(R.id.display);
        birthdayView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                showBirthdayPicker();
            }
        });

        if (user.getBirthday() != null && !user.getBirthday().equals(""))
        {
            birthdayView.setText(FC_2206_MemberInfo_PerfectInfo.formatDisplayDate(user.getBirthday()));
            birthday = FC_2206_MemberInfo_PerfectInfo.formatDisplayDate(user.getBirthday());
        }
        else
        {
            birthdayView.setText(R.string.member_info_birthday);
        }
        ((TextView)item.findViewById(R.id.title)).setText(getString(R.string.member_info_birthday));
        ((LinearLayout)item.findViewById(R.id.divider)).setVisibility(View.GONE);
    }

    /**
     * Prepares the mobile row before any user data arrives: title, hint and hidden divider.
     * bindMobile fills in the number later.
     */
    private void bindMobileView()
    {
        LinearLayout item = (LinearLayout)findViewById(R.id.mobile_num);
        ((TextView)item.findViewById(R.id.title)).setText(getString(R.string.member_info_mobile_num));
        ((TextView)item.findViewById(R.id.display)).setHint(R.string.member_info_mobile_num);
        ((LinearLayout)item.findViewById(R.id.divider)).setVisibility(View.GONE);
    }

    private Bitmap avatarBitmap;

    /**
     * PNG bytes of the cropped avatar, paired with avatarFileName, a random name for the upload.
     * Both keep their defaults until a crop returns under request code 4, and saveUserInfo passes
     * them to uploadData in either case.
     */
    private byte[] avatarBytes = null;

    private String avatarFileName = "";

    /**
     * Set by a successful crop. On its own it forces an upload even when no text field changed,
     * and it keeps headPic in the uploaded object.
     */
    private boolean avatarChanged = false;

    /**
     * Applies the avatar address returned by a successful upload: it parses the response, sets
     * headPic on the current user, persists the user and reloads the image. Its code 5 does not
     * clash with MainHandler's 5, because each handler receives only its own messages.
     */
    private static class AvatarHandler extends Handler
    {

        private final WeakReference<FC_2200_MemberInfo> activityRef;

        static final int WHAT_UPDATE_AVATAR = 5;

        public AvatarHandler(FC_2200_MemberInfo activity)
        {
            this.activityRef = new WeakReference<FC_2200_MemberInfo>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FC_2200_MemberInfo ctx = this.activityRef.get();

            if (ctx == null)
            {
                return;
            }

            switch (msg.what)
            {
            case WHAT_UPDATE_AVATAR:
                try
                {
                    // The response must be a JSON object whose customer field holds a JSON array
                    // as a string, and headPic is read from the array's first element. A missing
                    // key, an empty array or unparsable text throws, and the catch below only logs
                    // it, so the old avatar stays.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("customer"));
                    CustomerInfo mCurrentUser = UserManager.getInstance(ctx).getCurrentUser();

                    mCurrentUser.setHeadPic(jsonArray.getJSONObject(0).getString("headPic"));

                    // Writes the updated user back through UserInfoStore, serialized with
                    // CustomerInfo.toJsonArray, before the image is requested.
                    UserInfoStore.storeUserInfo(ctx.activity, CustomerInfo.toJsonArray(
                        UserManager.getInstance(ctx).getCurrentUser()).toString());

                    loadAvatar(ctx, ctx.resourceManager);
                }
                catch (Exception e)
                {
                    Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
                }
                break;
            }
        }
    }

    /**
     * Created during field initialization, so it is bound to the thread that constructs the
     * activity.
     */
    private Handler avatarHandler = new AvatarHandler(this);

    /**
     * Receives the bitmaps requested by loadAvatar and shows them cropped to a circle. A null
     * bitmap keeps the current image.
     */
    private ImageLoader.LoadListener imageLoadCallback = new ImageLoader.LoadListener()
    {
        @Override
        public void onStateChanged(int state)
        {
        }

        @Override
        public void onImageLoaded(int type, String key, Bitmap bitmap)
        {
            if (bitmap != null)
            {
                photoImage.setImageBitmap(BitmapUtils.toCircle(bitmap));
            }
        }
    };

    /**
     * Requests the stored user's headPic through the given loader. A null user, or a null or empty
     * headPic, requests nothing. The image arrives asynchronously through the loader's listener,
     * which on this page is imageLoadCallback.
     */
    public static void loadAvatar(Context context, ImageLoader resourceManager)
    {
        CustomerInfo user = UserManager.getUserInfo(context);

        if (user != null)
        {
            String headPic = user.getHeadPic();

            if (headPic != null)
            {
                if (!headPic.equals(""))
                {
                    ArrayList<String> keys = new ArrayList<String>();
                    keys.add(headPic);
                    resourceManager.loadImages(keys, (ImageSize) null, (DisplayImageOptions) null);
                }
            }
        }
    }

    private void bindMobile(CustomerInfo user)
    {
        LinearLayout item = (LinearLayout)findViewById(R.id.mobile_num);
        ((TextView)item.findViewById(R.id.title)).setText(getString(R.string.member_info_mobile_num_synios));
        ((TextView)item.findViewById(R.id.display)).setText(user.getMobile());
    }

    private Bitmap defaultAvatar;

    /**
     * Decodes the default avatar once and caches it. If decoding runs out of memory, the error is
     * logged and null is returned, and the next call tries again.
     */
    private Bitmap getDefaultAvatar()
    {
        if (defaultAvatar != null)
        {
            return defaultAvatar;
        }

        try
        {
            defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.component_img_mmbr_avatar_user);
        }
        catch (OutOfMemoryError e)
        {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
        return defaultAvatar;
    }

    private String[] photoOptions = new String[] { "localimage", "camera" };

    private BottomMenuWindow photoPopup;

    /**
     * Hides the menu when it is showing. Otherwise, including the first time, showPhotoMenu builds
     * a new popup.
     */
    private void togglePhotoMenu()
    {
        if (photoPopup != null)
        {
            if (photoPopup.isShowing())
            {
                dismissPhotoMenu();
            }
            else
            {
                showPhotoMenu();
            }
        }
        else
        {
            showPhotoMenu();
        }
    }

    /**
     * Each call creates a fresh BottomMenuWindow anchored at the bottom of bottom_layout, with
     * this activity receiving the item choices. Touches outside the popup are not enabled.
     */
    private void showPhotoMenu()
    {
        photoPopup = new BottomMenuWindow(this);
        photoPopup.setMenuListener(this);
        photoPopup.setOutsideTouchable(false);
        photoPopup.setAnimationStyle(R.style.add_vacc_dlg_anim);
        photoPopup.showAtLocation((View) findViewById(R.id.bottom_layout), Gravity.BOTTOM, 0, 0);
    }

    private void dismissPhotoMenu()
    {
        if (photoPopup != null)
        {
            photoPopup.dismiss();
        }
    }

    /**
     * Item 0 opens the gallery (request 1) and item 1 opens the camera (request 3). Item 3 only
     * closes the menu, and other values do nothing.
     */
    @Override
    public void onItemSelected(int which)
    {
        if (which == 0)
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            // request code 1: photo picked from the gallery
            NaviEngine.doJumpForwardWithResult(this, intent, 1);
        }
        else if (which == 1)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The time-based name is kept in photoFileName because onActivityResult rebuilds the
            // same external-storage path for request 3 to find the captured photo.
            photoFileName = System.currentTimeMillis() + ".png";
            // 指定存放拍摄照片的位置
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                photoFileName)));

            // request code 3: photo taken with the camera
            NaviEngine.doJumpForwardWithResult(this, intent, 3);
        }
        else if (which == 3)
        {
            dismissPhotoMenu();
        }
    }

    private String photoFileName;

    /**
     * The back button always leaves the page. It sets RESULT_CANCELED when the page was opened
     * from a new-member flow or when an upload succeeded. The reset-password button exists only
     * when the page was opened the default way, and it stays disabled until enableButtons.
     */
    private void setupTitleBar()
    {
        TitleBarView titleBarView = (TitleBarView)findViewById(R.id.title_bar);
        this.titleBar = titleBarView;
        titleBarView.setTitle(getString(R.string.member_info_title));
        titleBarView.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (infoChanged)
                {
                    setResult(RESULT_CANCELED, null);
                }

                if (fromType == from_new)
                {
                    setResult(RESULT_CANCELED);
                    NaviEngine.doJumpBack(activity);
                }
                else
                {
                    NaviEngine.doJumpBack(activity);
                }
            }
        });
        titleBarView.setBackBtnVisiable(View.VISIBLE);

        if (fromType == from_default)
        {
            titleBarView.setRightBtnVisiable(View.VISIBLE);
            titleBarView.setRightBtnTitle(getString(R.string.member_info_reset_pwd));
            titleBarView.setRightBtnListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    WinStatUtils.addEvent(activity, "FC-2200-ResetPwd",
                        FeedbackMessages.getMessage("FC-2200-ResetPwd"));
                    Intent intent = new Intent(activity, FC_2160_ModifyPassword.class);
                    NaviEngine.doJumpForward(activity, intent);
                }
            });
            titleBarView.setRightBtnEnabled(false);
        }
    }

    private final boolean isNewPage = true;

    private Button updateButton;

    private Button logoutButton;

    /**
     * Records how the page was opened: from_default (10) or from_new (11), read from the from
     * extra in onCreate and defaulting to 10. from_new hides logout and makes every exit return a
     * result.
     */
    private int fromType = 10;

    /**
     * True once the award hint has been shown or is not due. bindUserInfo seeds it from profile
     * completeness, so the hint appears only when a save completes the profile.
     */
    private boolean awardGiven = false;

    private void bindSecondary(CustomerInfo user)
    {
    }

    /**
     * Builds the static parts of the page before any user data exists. Both buttons start disabled
     * and are enabled only after a logged-in user has been bound.
     */
    public void initViews()
    {
        // setupTitleBar
        setupTitleBar();

        photoContainer = (LinearLayout)findViewById(R.id.photo_view);
        // The photo row is made visible only when the offline member flag is exactly 0. An empty
        // flag or any other value leaves the layout's own visibility.
        String offlineFlag = AppConfig.getActiveOfflineMember();

        if (!TextUtils.isEmpty(offlineFlag))
        {
            if (offlineFlag.equals("0"))
            {
                photoContainer.setVisibility(View.VISIBLE);
            }
        }

        updateButton = (Button)findViewById(R.id.update_userinfo);
        updateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WinStatUtils.addEvent(activity, "FC-2200-Ok",
                    FeedbackMessages.getMessage("FC-2200-Ok"));

                saveUserInfo();
            }
        });

        updateButton.setEnabled(false);

        logoutButton = (Button)findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmLogout();
            }
        });

        logoutButton.setEnabled(false);
        // Members arriving from a new-member flow get no logout button and no spacer.
        if (fromType == from_new)
        {
            logoutButton.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.space)).setVisibility(View.GONE);
        }
        // birthday
        resetBirthdayView();

        this.bindMobileView();

        this.provinceView = (TextView)findViewById(R.id.province_input);
        provinceView.setOnClickListener(cityClickListener);
        this.cityView = (TextView)findViewById(R.id.city_input);
        cityView.setOnClickListener(cityClickListener);

    }

    /**
     * Focus flags, written only by MainHandler codes 4 and 5, so they lag a focus change by one
     * message. The text watchers check length only while the matching flag is set.
     */
    private boolean zipcodeEditing = false;
    
    private boolean nameEditing = false;

    /**
     * Posts code 5 with arg1 set to 1 when focus is gained and 0 when it is lost. The flag itself
     * changes when the handler runs.
     */
    public void setNameFocus(boolean isEditing)
    {
        Message message = mainHandler.obtainMessage(5);

        if (isEditing == true)
        {
            message.arg1 = 1;
        }
        else
        {
            message.arg1 = 0;
        }
        mainHandler.sendMessage(message);
    }
    
    
    /**
     * Posts code 4 with arg1 set to 1 when focus is gained and 0 when it is lost. zipcodeEditing
     * itself changes when the handler runs.
     */
    public void setZipcodeFocus(boolean isEditing)
    {
        Message message = mainHandler.obtainMessage(4);

        if (isEditing == true)
        {
            message.arg1 = 1;
        }
        else
        {
            message.arg1 = 0;
        }
        mainHandler.sendMessage(message);
    }

    /**
     * Asks for confirmation first. The dialog's negative callback sends the logout request for the
     * current customer id and shows the logout wait dialog. The response reaches MainHandler code
     * 6, with the parsed response as obj.
     */
    private void confirmLogout()
    {
        MessageOptions options = new MessageOptions();
        options.message = getString(R.string.logout_confirm);
        options.negativeCallback = new Runnable()
        {
            @Override
            public void run()
            {
                WinStatUtils.addEvent(activity, "FC-2200-logout",
                    FeedbackMessages.getMessage("FC-2200-logout"));

                UserBaRequest req = new UserBaRequest(FC_2200_MemberInfo.this, "0", userManager
                    .getCurrentUser().getCustomerId());
                req.setListener(new ProtocolListener()
                {
                    @Override
                    public void onProtocolResult(int protocol, ResponseParser res, String raw)
                    {
                        Message msg = mainHandler.obtainMessage(6, res.error, 0, res);
                        mainHandler.sendMessage(msg);
                    }
                });

                req.send(true);
                // Shown after the request is sent. The handler closes it when the logout response
                // arrives.
                showWaitDialog(6);
            }
        };
        DialogFactory.createMessageDialog(this, options);
    }

    /**
     * Requires setupTitleBar and initViews to have run, because it touches both buttons and the
     * title bar's right button.
     */
    private void enableButtons()
    {
        updateButton.setEnabled(true);
        logoutButton.setEnabled(true);
        titleBar.setRightBtnEnabled(true);
    }

    /**
     * Set after a successful upload. The back button then sets RESULT_CANCELED with no data.
     */
    private boolean infoChanged = false;

    /**
     * Validates fields in a fixed order (name, birthday, province, city, address, zip), showing a
     * hint and returning at the first empty or invalid one. Each valid value is compared with the
     * stored user or default address and written into it when it differs, which sets shouldUpdate.
     * Only when something changed is an upload started; otherwise a toast says there is nothing to
     * update.
     */
    private void saveUserInfo()
    {
        CustomerInfo user = this.userManager.getCurrentUser();
        // Reads trimmed text from every view into the cached fields, so birthday becomes the text
        // currently displayed.
        readFormFields(true);
        boolean shouldUpdate = false;

        if (avatarChanged)
        {
            shouldUpdate = true;
        }

        if (name == null || name.equals(""))
        {
            showMessage(getString(R.string.member_hint_name), false);
            return;
        }
        else
        {
            // A missing or different stored name is replaced on the user object returned by
            // getCurrentUser.
            if (user.getLastName() == null || !user.getLastName().equals(name))
            {
                user.setLastName(name);
                shouldUpdate = true;
            }
        }

        RadioButton male = (RadioButton)findViewById(R.id.radioMale);
        // Gender is read from the radio buttons on each save: a checked male button gives Mr, and
        // anything else gives Mrs.
        if (male.isChecked())
        {
            gender = "Mr";
        }
        else
        {
            gender = "Mrs";
        }

        if (user.getGender() == null || !user.getGender().equals(gender))
        {
            user.setGender(gender);
            shouldUpdate = true;
        }

        // The birthday view shows the placeholder label when no date is set, so matching that
        // label counts as empty.
        if (birthday == null || birthday.equals("") || birthday.equals(getString(R.string.member_info_birthday)))
        {
            showMessage(getString(R.string.member_hint_birthday));
            return;
        }
        else
        {
            if (user.getBirthday() == null || !user.getBirthday().equals(birthday))
            {
                user.setBirthday(birthday);
                shouldUpdate = true;
            }
        }

        UserAddress defaultAddress = null;

        List<UserAddress> addresses = user.getAddresses();
        // Picks the first address marked default, or the last address when none is marked. It is
        // then marked default so it is the one saved.
        if (addresses != null && !addresses.isEmpty())
        {
            // falls back to the last address when none is marked as default
            for (UserAddress address : addresses)
            {
                defaultAddress = address;
                if (address.isDefault())
                {
                    break;
                }
            }

            defaultAddress.setDefault(true);
        }
        else
        {
            // A null list is replaced by a new list attached to the user, so the default address
            // appended below is kept with the user.
            if (addresses == null)
            {
                Logger.debugObjects(new Object[] { TAG, "address is null!!!" });

                addresses = new ArrayList<UserAddress>();
                user.setAddresses(addresses);
            }
        }

        // When there is no address to use, an empty one marked default is appended, and the checks
        // below fill it in.
        if (defaultAddress == null)
        {
            Logger.debugObjects(new Object[] { TAG, "userAddress is null!!!" });
            defaultAddress = new UserAddress();
            defaultAddress.setDefault(true);
            addresses.add(defaultAddress);
        }

        if (defaultAddress != null)
        {
            if (province == null || province.equals(""))
            {
                showMessage(getString(R.string.member_hint_province));
                return;
            }
            else
            {
                // The view shows a province name. getProvinceCode turns it into the code that
                // addresses store, and the comparison is made on codes.
                province = provinceCityData.getProvinceCode(province);

                if (defaultAddress.getProvince() == null || !defaultAddress.getProvince().equals(province))
                {
                    defaultAddress.setProvince(province);
                    shouldUpdate = true;
                }
            }

            if (city == null || city.equals(""))
            {
                showMessage(getString(R.string.member_hint_city));
                return;
            }
            else
            {
                // Like the province, the displayed city name is converted with getCityCode before
                // it is compared with the stored code.
                city = provinceCityData.getCityCode(city);

                if (defaultAddress.getCity() == null || !defaultAddress.getCity().equals(city))
                {
                    defaultAddress.setCity(city);
                    shouldUpdate = true;
                }
            }

            if (address == null || address.equals(""))
            {
                showMessage(getString(R.string.member_hint_address));
                return;
            }
            else
            {
                if (defaultAddress.getAddress1() == null || !defaultAddress.getAddress1().equals(address))
                {
                    defaultAddress.setAddress1(address);
                    shouldUpdate = true;
                }
            }

            // The zip code must be exactly six characters. For example, 10008 has five and is
            // rejected with the zip hint.
            if (zipcode == null || zipcode.equals("") || zipcode.length() != 6)
            {
                showMessage(getString(R.string.member_hint_zipcode));
                return;
            }
            else
            {
                if (defaultAddress.getZip() == null || !defaultAddress.getZip().equals(zipcode))
                {
                    Logger.debugObjects(new Object[] { TAG, "update zip code" });
                    defaultAddress.setZip(zipcode);
                    shouldUpdate = true;
                }
            }

        }

        // Email is optional here: only a non-empty value is compared and applied. readFormFields
        // does not set it.
        if (email != null && !email.equals(""))
        {
            if (user.getEmail() == null || !user.getEmail().equals(email))
            {
                user.setEmail(email);
                shouldUpdate = true;
            }
        }

        if (shouldUpdate)
        {
            Logger.debugObjects(new Object[] { TAG, "begin update the user info" });
            showWaitDialog(2);
            // Uploads an object rebuilt from the user's JSON form. Its headPic is blanked when no
            // new avatar was cropped.
            CustomerInfo uploadUser =
                CustomerInfo.fromJson(this.activity, CustomerInfo.toJsonArray(user).toString());

            if (!avatarChanged)
            {
                uploadUser.setHeadPic("");
            }

            // avatarBytes and avatarFileName are passed as they stand, and the result reaches
            // updateCallback, which posts MainHandler code 2.
            userManager.uploadData(CustomerInfo.toJsonArray(uploadUser), avatarBytes, avatarFileName, updateCallback);

        }
        else
        {
            Logger.debugObjects(new Object[] { TAG, "not any change!! so do nothing" });
            ToastHelper.showMessage(this, getString(R.string.member_info_no_update));
        }

        // Clears the cached fields after the upload or no-change path. The validation returns
        // above skip this and leave the values as read.
        readFormFields(false);
    }

    /**
     * Accepts any date up to and including today, where today is taken in the GMT+8 zone.
     * Time.month is zero-based like the picker's month, so the two compare directly. For example,
     * if the current month index is 5 and the day is 10, picking day 11 of that month returns
     * false, while day 10 or 9 returns true.
     */
    private boolean isValidBirthday(int year, int monthOfYear, int dayOfMonth)
    {
        boolean result = false;

        Time t = new Time("GMT+8");
        t.setToNow(); // 取得系统时间。

        int iYear = t.year;
        int iMonth = t.month;
        int iDay = t.monthDay;

        if (year > iYear)
        {

        }
        else if (year < iYear)
        {
            result = true;
        }
        else
        {
            if (monthOfYear > iMonth)
            {

            }
            else if (monthOfYear < iMonth)
            {
                result = true;
            }
            else
            {
                if (dayOfMonth > iDay)
                {

                }
                else if (dayOfMonth < iDay)
                {
                    result = true;
                }
                else
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * On success, the hint gains the award text the first time a save leaves the profile complete.
     * New-member pages close with RESULT_OK once the dialog is acknowledged, and other pages only
     * show the message. Failures show the error text passed by the callback.
     */
    private void handleUpdateResult(Message msg)
    {
        dismissWaitDialog();

        if (msg.arg1 == 0)
        {
            CustomerInfo user = this.userManager.getCurrentUser();
            String hint = getString(R.string.member_info_update_ok);

            if (!awardGiven && user.isProfileComplete())
            {
                hint += this.getString(R.string.member_info_award);
                awardGiven = true;
            }

            if (fromType == from_new)
            {
                showMessage(hint, true);
            }
            else
            {
                showMessage(hint);
            }
        }
        else
        {
            showMessage((String)msg.obj);
        }
    }

    /**
     * Email and gender are never read here. saveUserInfo takes gender from the radio buttons
     * itself.
     */
    private void readFormFields(boolean readInputs)
    {
        if (readInputs)
        {
            // read from inputs...
            this.name = nameInput.getText().toString().trim();
            this.birthday = birthdayView.getText().toString().trim();
            this.province = provinceView.getText().toString().trim();
            this.city = cityView.getText().toString().trim();
            this.address = addressInput.getText().toString().trim();
            this.zipcode = zipcodeInput.getText().toString().trim();
        }
        else
        {
            // clear all...
            this.name = null;
            this.birthday = null;
            this.gender = null;
            this.province = null;
            this.city = null;
            this.address = null;
            this.zipcode = null;
            this.email = null;
        }
    }

    /**
     * Asks a crop activity for a square 250 by 250 PNG returned inline in the data extra
     * (return-data), under request 4. onActivityResult turns that result into the new avatar.
     */
    private void startCrop(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "PNG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        // request code 4: cropped avatar
        NaviEngine.doJumpForwardWithResult(this, intent, 4);
    }

    /**
     * The same crop request at 90 by 90, sent directly with startActivityForResult under request
     * 9. saveCroppedPhoto writes that result to a file.
     */
    public void startSmallCrop(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 90);
        intent.putExtra("outputY", 90);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 9);
    }

    /**
     * Three independent checks run in turn: the login result (request 2), the avatar chain for
     * RESULT_OK (requests 1, 3 and 4), and any non-cancelled result for requests 7, 8 and 9. Where
     * a branch needs data and receives none, it returns from the whole method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {

        // request code 2: login page
        if (requestCode == 2)
        {
            // A successful login fills the form without a server refresh. Any other result leaves
            // this page.
            switch (resultCode)
            {
            case RESULT_OK:
                needReload = false;
                this.enableButtons();
                refreshUserInfo();
                break;

            default:
                NaviEngine.doJumpBack(activity);
                break;
            }
        }

        // Gallery (1) and camera (3) results both lead into the 250x250 crop under code 4. Only
        // code 4 changes the avatar that saveUserInfo uploads.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            case 1:// 从sd卡中取出照片
                if (data == null)
                {
                    return;
                }
                startCrop(data.getData());
                break;
            case 3:// 照相后返回
                // Rebuilds the capture file from photoFileName, which was set when the camera was
                // launched, and crops it.
                startCrop(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), photoFileName)));
                break;
            case 4:
                if (data == null)
                {
                    return;
                }
                // The cropped bitmap is stored, encoded to PNG bytes for upload, given a random
                // UUID file name and shown as a circle. Nothing is sent until saveUserInfo runs.
                avatarChanged = true;
                avatarBitmap = data.getParcelableExtra("data");
                avatarBytes = BitmapUtils.toPngBytes(avatarBitmap);
                avatarFileName = UUID.randomUUID().toString() + ".png";
                photoImage.setImageBitmap(BitmapUtils.toCircle(avatarBitmap));
                break;
            }
        }

        if (resultCode != RESULT_CANCELED)
        {
            // Requests 7 and 8 lead into the small crop. Request 8 reads faceImage.jpg from
            // external storage, and only when storage is mounted; otherwise a toast is shown.
            switch (requestCode)
            {
            case 7:// 从sd卡中取出照片
                if (data == null)
                {
                    return;
                }
                startSmallCrop(data.getData());
                break;
            case 8:// 照相后返回
                if (isSdCardMounted())
                {
                    startSmallCrop(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/faceImage.jpg")));
                }
                else
                {
                    ToastHelper.showMessage(this.activity, R.string.no_sdcard_for_imgs);
                }
                break;
            case 9:
                // 取得裁剪后的照片，并设置到头像控件中
                if (data == null)
                {
                    return;
                }

                try
                {
                    saveCroppedPhoto(data);
                }
                catch (IOException e)
                {
                    Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
                }
                break;
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state, so read-only or absent storage returns false.
     */
    private boolean isSdCardMounted()
    {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Shows the returned bitmap without circling it and overwrites faceImage.jpg on external
     * storage with it as a JPEG at quality 100. With no extras nothing happens. File errors
     * propagate as IOException to the caller, which logs them.
     */
    private void saveCroppedPhoto(android.content.Intent data) throws IOException
    {
        Bundle extras = data.getExtras();

        if (extras != null)
        {
            Bitmap bitmap = extras.getParcelable("data");
            photoImage.setImageBitmap(bitmap);
            File filePhoto = new File(Environment.getExternalStorageDirectory() + "/faceImage.jpg");
            filePhoto.delete();
            filePhoto.createNewFile();
            FileOutputStream stream = new FileOutputStream(filePhoto);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        }
    }

    /**
     * Order matters here. initManagers creates userManager and the handlers before initViews and
     * the login check, and refreshUserInfo runs before resourceManager exists, so the avatar
     * request is made last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wincrm_acvt_mmbr_info_layout);
        this.activity = this;

        // The channel decides which province and city data backs the name and code lookups.
        if (ChannelChecks.isCustomCityChannel())
        {
            provinceCityData = CityManager.getInstance("/afiles/province_city_loreal.txt");
        }
        else
        {
            provinceCityData = CityManager.getInstance(null);
        }

        needReload = false;
        this.pageCode = "FC_2200";

        Intent NavigationCurrentIntent = this.getIntent();
        if (NavigationCurrentIntent != null)
        {
            // Both extras are optional, and from defaults to from_default.
            fromType = NavigationCurrentIntent.getIntExtra("from", 10);
            parentCode = NavigationCurrentIntent.getStringExtra("pfc");
        }

        setPageInfo(pageCode, null, parentCode);

        this.setPageDescription(this.getString(R.string.member_info_title));
        initManagers();

        initViews();

        statHelper = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // isLoggedIn receives true when either channel check holds. When the member is not logged
        // in, the login page opens under request 2 and binding waits for its result.
        if (userManager.isLoggedIn(ChannelChecks.isStrictLoginChannel() || ChannelChecks.isConsumerLoginChannel()))
        {
            if (needReload)
            {
                showWaitDialog(1);
                this.userManager.requestCurrentUserSync(this.resultCallback);
            }
            this.enableButtons();
            refreshUserInfo();
        }
        else
        {
            Intent intent = new Intent(this, FC_2132_Login.class);

            intent.putExtra("pfc", pageCode);

            NaviEngine.doJumpForwardWithResult(this, intent, 2, 0);
        }

        this.resourceManager = new ImageLoader(this);
        this.resourceManager.setListener(imageLoadCallback);
        loadAvatar(this, resourceManager);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        provinceCityData = null;
    }

    /**
     * On from_new pages, Back returns RESULT_CANCELED and the event is consumed. Every other key,
     * or any other origin, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && fromType == from_new)
        {
            activity.setResult(RESULT_CANCELED);
            NaviEngine.doJumpBack(activity);
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * 10 also matches the initial value of fromType and the default used for the from extra.
     */
    private static final int from_default = 10;

    private static final int from_new = 11;

    private TextView provinceView;

    private TextView cityView;

    private ResultCallback resultCallback;

    private MainHandler mainHandler;

    /**
     * Must run before anything posts to mainHandler or reads userManager. onCreate calls it ahead
     * of initViews and the login check.
     */
    private void initManagers()
    {
        this.userManager = UserManager.getInstance(this);

        this.resultCallback = new ResultCallback();
        this.updateCallback = new UpdateCallback();
        this.mainHandler = new MainHandler(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void refreshUserInfo()
    {
        bindUserInfo(this.userManager.getCurrentUser());
    }

    private void bindUserInfo(CustomerInfo user)
    {
        // Seeding this from the current state means a profile that is already complete never
        // triggers the award hint.
        this.awardGiven = user.isProfileComplete();

        this.photoImage = (ImageView)findViewById(R.id.photo_input);

        // Starts with the default avatar, which the real one replaces when the request from
        // loadAvatar completes.
        if (getDefaultAvatar() != null)
        {
            photoImage.setImageBitmap(BitmapUtils.toCircle(defaultAvatar));
        }
        photoImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Changing the avatar requires a login. Otherwise a one-button message dialog is
                // shown instead of the menu.
                if (UserManager.getInstance(FC_2200_MemberInfo.this).isLoggedIn(
                    ChannelChecks.isStrictLoginChannel() || ChannelChecks.isConsumerLoginChannel()))
                {
                    WinStatUtils.addEvent(FC_2200_MemberInfo.this, "FH_MY_INFO_EDIT_PHOTO",
                        getString(R.string.FH_MY_INFO_EDIT_PHOTO));
                    
                    togglePhotoMenu();
                }
                else
                {
                    OneButtonOptions options = new OneButtonOptions();
                    options.message = "请先登录，登录后才可修改头像";
                    DialogFactory.createOneButtonDialog(FC_2200_MemberInfo.this, options);
                }
            }
        });


        this.nameInput = (EditText)findViewById(R.id.name_input);
        nameInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                name = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                name = s.toString().trim();

                // Warns when the name reaches exactly 15 characters while the field has focus.
                if(nameEditing == true)
                {
                    if (name.length() == 15)
                    {
                        ToastHelper.showMessage(activity, getString(R.string.member_info_name_toolong));
                    }
                }
                
            }
        });
        
        // Focus changes are posted through setNameFocus rather than setting nameEditing here
        // directly.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    setNameFocus(false);
                }else{
                    setNameFocus(true);
                }
            }
        });
        String lastName = user.getLastName();
        if (lastName != null)
        {
            nameInput.setText(lastName);
            name = lastName;
        }
        else
        {
            Logger.debugObjects(new Object[] { TAG, "last name is null!!" });
        }

        RadioButton male = (RadioButton)findViewById(R.id.radioMale);
        RadioButton female = (RadioButton)findViewById(R.id.radioFemale);

        // Any value other than Mr, including a missing gender, selects female.
        if (user.getGender() == null || !user.getGender().equals("Mr"))
        {
            female.setChecked(true);
            this.gender = "Mrs";
        }
        else
        {
            male.setChecked(true);
            this.gender = "Mr";
        }

        bindBirthday(user);
        bindAddress(user);
        bindMobile(user);
        bindSecondary(user);
    }

    /**
     * Uses the same default-address rule as saveUserInfo and converts the stored province and city
     * codes to names for display. When there is no address, the fields keep their current text,
     * but the watchers are still attached.
     */
    private void bindAddress(CustomerInfo user)
    {
        List<UserAddress> addresses = user.getAddresses();
        UserAddress defaultAddress = null;

        if (addresses != null && !addresses.isEmpty())
        {
            // falls back to the last address when none is marked as default
            for (UserAddress address : addresses)
            {
                defaultAddress = address;
                if (address.isDefault())
                {
                    Logger.debugObjects(new Object[] { TAG, "Got default address !!!" });
                    break;
                }
            }
        }

        if (defaultAddress != null)
        {
            String provinceName = provinceCityData.getProvinceName(defaultAddress.getProvince());
            this.provinceView.setText(provinceName);
            this.province = provinceName;
        }

        if (defaultAddress != null)
        {
            String cityName = provinceCityData.getCityName(defaultAddress.getCity());
            this.cityView.setText(cityName);
            this.city = cityName;
        }

        this.addressInput = (EditText)findViewById(R.id.address_input);
        if (defaultAddress != null)
        {
            String address1 = defaultAddress.getAddress1();
            this.addressInput.setText(address1);
            this.address = address1;
        }

        addressInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                address = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                address = s.toString().trim();
                
                // The too-long toast fires when the address reaches exactly 150 characters.
                if(address.length()==150)
                {
                    ToastHelper.showMessage(activity, getString(R.string.member_info_address_toolong));
                }
            }
        });

        this.zipcodeInput = (EditText)findViewById(R.id.zipcode_input);
        if (defaultAddress != null)
        {
            String zip = defaultAddress.getZip();
            zipcodeInput.setText(zip);
            this.zipcode = zip;
        }

        zipcodeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                zipcode = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                zipcode = s.toString().trim();
                
                // Toasts when the zip code reaches six characters while the field has focus.
                if(zipcodeEditing == true)
                {
                    if(zipcode.length()==6)
                    {
                        ToastHelper.showMessage(activity, getString(R.string.member_info_zipcode_toolong));
                    }
                }
            }
        });
        
        zipcodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // On leaving the field, a zip code of any length other than six shows the zip
                // hint. The focus flag is then updated through the handler.
                if(hasFocus == false)
                {
                    if(zipcode!=null&&zipcode.length()!=6)
                    {
                        ToastHelper.showMessage(activity, getString(R.string.member_info_zipcode_hint));    
                    }
                    setZipcodeFocus(false);
                }else{
                    setZipcodeFocus(true);
                }
            }
        });
    }

    private void showAddressPicker()
    {
        // The dialog starts from the province and city whose names are on screen. Its choice comes
        // back through onAddressPicked on this activity.
        Province currentProvince = provinceCityData.getProvinceByName(provinceView.getText().toString());
        City currentCity = provinceCityData.getCityByName(cityView.getText().toString());

        AddressPickerDialog dialog = new AddressPickerDialog(this, currentProvince, currentCity);
        dialog.setListener(this);

        dialog.show();
    }

    /**
     * Stores and shows the picked names. saveUserInfo converts them to codes later.
     */
    @Override
    public void onAddressPicked(Province province, City city)
    {
        this.province = province.getName();
        this.city = city.getName();

        provinceView.setText(this.province);
        cityView.setText(this.city);
    }

    private void showMessage(String message)
    {
        showMessage(message, false);
    }

    /**
     * With backAfterAck, acknowledging the dialog sets RESULT_OK and leaves the page. Otherwise it
     * is a plain message.
     */
    private void showMessage(String message, boolean backAfterAck)
    {
        if (backAfterAck)
        {
            OneButtonOptions options = new OneButtonOptions();
            options.message = message;
            options.buttonCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    activity.setResult(RESULT_OK);
                    NaviEngine.doJumpBack(activity);
                }
            };
            DialogFactory.createOneButtonDialog(this, options);
        }
        else
        {
            OneButtonOptions options = new OneButtonOptions();
            options.message = message;

            DialogFactory.createOneButtonDialog(this, options);
        }
    }

    /**
     * Opens at today's date. A future date shows the invalid-birthday dialog and keeps the old
     * value. Otherwise the date becomes eight digits in year, month, day order, and the view shows
     * it formatted.
     */
    private void showBirthdayPicker()
    {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog =
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    boolean isValidBirthday = isValidBirthday(year, monthOfYear, dayOfMonth);

                    if (!isValidBirthday)
                    {
                        OneButtonOptions options = new OneButtonOptions();
                        options.message = getString(R.string.member_info_invalid_birthday);
                        DialogFactory.createOneButtonDialog(FC_2200_MemberInfo.this, options);
                    }
                    else
                    {
                        // monthOfYear is zero-based. Month and day are both zero-padded to two
                        // digits, so month index 2 and day 7 give 03 and 07.
                        String monthStr = Integer.toString(monthOfYear + 1);
                        if (monthOfYear < 9)
                        {
                            monthStr = "0" + monthStr;
                        }
                        String dayStr = Integer.toString(dayOfMonth);
                        if (dayOfMonth < 10)
                        {
                            dayStr = "0" + dayStr;
                        }
                        birthday = Integer.toString(year) + (monthStr + dayStr);

                        birthdayView.setText(FC_2206_MemberInfo_PerfectInfo.formatDisplayDate(birthday));
                    }
                }
            }, year, month, day);

        dialog.setTitle(R.string.member_info_set_birthday);
        dialog.show();
    }

    /**
     * Puts the placeholder label in the birthday row before user data is bound. bindBirthday
     * replaces it when a stored birthday exists.
     */
    private void resetBirthdayView()
    {
        LinearLayout ourCard = (LinearLayout)findViewById(R.id.birthday);
        this.birthdayView = (TextView)ourCard.findViewById(R.id.display);
        birthdayView.setText(R.string.member_info_birthday);

        ((TextView)ourCard.findViewById(R.id.title)).setText(getString(R.string.member_info_birthday));
        ((LinearLayout)ourCard.findViewById(R.id.divider)).setVisibility(View.GONE);
    }
}
