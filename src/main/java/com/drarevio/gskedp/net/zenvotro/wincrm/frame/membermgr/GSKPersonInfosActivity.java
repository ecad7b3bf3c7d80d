/*
 * Shows the signed-in user's profile (nickname, avatar and five info rows) and lets the user
 * change the avatar, open shop administration or log out. onCreate builds the screen from the
 * cached CustomerInfo. When shop administration returns OK, customerRequest is sent, and its
 * result comes back through onProtocolResult into parseCustomerInfo, which updates and stores
 * userInfo and then rebuilds the views on the main thread. An avatar change runs through
 * AvatarPicker: a gallery or camera result leads to a crop, and the crop result is decoded and
 * uploaded. userInfo is the one object that all these paths read and change in place.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.common.fcactivity.FC_ShopAdministration;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.view.AvatarPicker;

import java.io.File;
import java.util.ArrayList;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CustomerData;
import net.zenvotro.component.protocol.p3xx.OperateRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料修改界面
 */
public class GSKPersonInfosActivity extends GskCommBaseActivity implements BaseRequest.ProtocolListener {

    /**
     * Both parseCustomerInfo and uploadAvatar change this object through its setters, so the
     * header, the rows and the stored copy all read from it.
     */
    private CustomerInfo userInfo;//保存当前用户真实信息
    /**
     * Bound to the current customer id in initViews; it is sent only when shop administration
     * returns OK, and its answers arrive in onProtocolResult because this activity is its
     * listener.
     */
    private OperateRequest customerRequest;
    /**
     * Reused one-element list: loadAvatar clears it before adding, so each load passes the loader
     * exactly one URL.
     */
    private ArrayList<String> imageUrls;
    private LinearLayout infoLayout;// 界面信息值布局
    private ImageView avatarImage;// 用户头像
    private TextView nameText;// 用户姓名
    private ImageSize avatarSize;// 头像尺寸
    private AvatarPicker avatarPicker;
    /**
     * Set by the gallery or camera result and read again when the crop result arrives, so it links
     * those two separate onActivityResult calls.
     */
    private Uri avatarUri;
    /**
     * Decoded after cropping; uploadAvatar sends it as PNG bytes and, on success, shows it as a
     * circle.
     */
    private Bitmap avatarBitmap;
    private int screenWidth;


    /**
     * Must run after setContentView because it looks up views. userInfo is fetched first because
     * the request needs its customer id and the header needs its name and avatar. The loader
     * listener is set before loadAvatar so the first image reaches imageLoadCallback.
     */
    private void initViews() {
        userInfo = UserManager.getInstance(this.hostActivity).getCurrentUser();
        resourceLoader.setListener(imageLoadCallback);
        customerRequest = new OperateRequest(this.hostActivity, userInfo.getCustomerId(), null, "1");
        customerRequest.setListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        // Width is a third of the screen, for example 1080 px gives 360.
        avatarSize = new ImageSize(screenWidth / 3, 0);

        imageUrls = new ArrayList<String>();

        avatarImage = (ImageView) findViewById(R.id.avatar_img);
        nameText = (TextView) findViewById(R.id.name_tv);
        infoLayout = (LinearLayout) findViewById(R.id.person_info_layout);

        avatarPicker = new AvatarPicker(this, getWindow().getDecorView());

        findViewById(R.id.loginout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarPicker.show();
                // 设置头像
                WinStatUtils.addEvent(GSKPersonInfosActivity.this.hostActivity, "FC_GSK_PERSON_INFO_SET_AVATAR",
                        getString(R.string.userbehavior_perinfo_details_setavatar));
            }
        });
        nameText.setText(userInfo.getNickName());
        loadAvatar(userInfo.getHeadPic());
    }

    View.OnClickListener shopAdminClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 店务管理
            Intent intent = new Intent(GSKPersonInfosActivity.this.hostActivity, FC_ShopAdministration.class);
            // Request code 8209 is matched in onActivityResult, where an OK result re-queries the
            // customer info.
            NaviEngine.doJumpForwardWithResult(GSKPersonInfosActivity.this.hostActivity, intent,
                    8209);
        }
    };

    /**
     * Expects "customer" to hold a JSON array and scans it for the record whose id equals the
     * current user's. It copies eight fields from that record, stores the user, refreshes the
     * screen and stops at the first match. With no key or no match, nothing changes. A
     * JSONException is only logged.
     */
    private void parseCustomerInfo(String content) {
        JSONObject response;
        try {
            response = new JSONObject(content);
            if (response.has("customer")) {
                JSONArray jsonArray = new JSONArray(response.getString("customer"));
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    CustomerData info = new CustomerData();
                    info.parseJson(jsonArray.get(i).toString());
                    if (info.getCustomerId().equals(userInfo.getCustomerId())) {
                        userInfo.setHeadPic(info.getHeadPic());
                        userInfo.setNickName(info.getNickName());
                        userInfo.setBusinessName(info.getBusinessName());
                        userInfo.setBusinessLicense(info.getBusinessLicense());
                        userInfo.setMobile(info.getMobile());
                        userInfo.setProvince(info.getProvince());
                        userInfo.setCity(info.getCity());
                        userInfo.setIdentity(info.getIdentity());
                        // Serialized only after all the setters, so the stored copy matches what
                        // refreshUserViews shows.
                        String jaUser = CustomerInfo.toJsonArray(userInfo).toString();
                        UserInfoStore.storeUserInfo(GSKPersonInfosActivity.this, jaUser);
                        refreshUserViews();
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }

    /**
     * Posted to the main handler because it can be reached from the protocol callback. The rows
     * are removed before showUserInfoRows, which only appends, so they are not listed twice.
     */
    private void refreshUserViews() {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                nameText.setText(userInfo.getNickName());
                loadAvatar(userInfo.getHeadPic());
                infoLayout.removeAllViews();
                showUserInfoRows();
            }
        });
    }

    /**
     * A null or empty URL loads nothing and leaves the current image in place.
     */
    private void loadAvatar(String url) {
        if (!TextUtils.isEmpty(url)) {
            imageUrls.clear();
            imageUrls.add(url);
            resourceLoader.loadImages(imageUrls, avatarSize, null);
        }
    }

    /**
     * Uploads the user JSON, the cropped bitmap as PNG bytes and the picker's image path. Error 0
     * shows a success toast and the new circular avatar; any other error shows a failure toast.
     * setAdminId("-1") changes the shared userInfo, not a copy.
     */
    private void uploadAvatar() {
        showProgress(R.string.upload_picture_waitting);
        userInfo.setAdminId("-1");
        UserManager.getInstance(this.hostActivity).uploadData(CustomerInfo.toJsonArray(userInfo),
                BitmapUtils.toPngBytes(avatarBitmap), avatarPicker.getImagePath(), new UserCallback() {
                    @Override
                    public void onResult(final ResponseParser response, String jsonArray, Object callbackObj) {
                        // hideProgress is called on the callback's own thread, before the toast is
                        // posted.
                        hideProgress();
                        // The toast and the ImageView change must run on the main thread, so they
                        // are posted rather than run in the callback.
                        UtilsThread.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (response.error == 0) {
                                    ToastHelper.showMessage(hostActivity, R.string.member_info_update_headpic);
                                    avatarImage.setImageBitmap(BitmapUtils.toCircle(avatarBitmap));
                                } else {
                                    ToastHelper.showMessage(hostActivity, R.string.user_sign_failed_img);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Appends five rows in a fixed order, each as label + "：" + value. It never clears infoLayout:
     * onCreate calls it on an empty layout, and refreshUserViews clears the layout first.
     */
    private void showUserInfoRows() {
        //身份
        infoLayout.addView(createInfoRow(getString(R.string.identity) + "：" + getRoleName(userInfo.getIdentity())));
        //手机号
        infoLayout.addView(createInfoRow(getString(R.string.login_tv_emailorphone) + "："
                + userInfo.getMobile()));
        //所在地
        infoLayout.addView(createInfoRow(getString(R.string.loacation_address) + "："
                + userInfo.getProvince() + userInfo.getCity()));
        //门店名称
        infoLayout.addView(createInfoRow(getString(R.string.store_name) + "："
                + userInfo.getBusinessName()));
        //营业执照号
        infoLayout.addView(createInfoRow(getString(R.string.business_license_number) + "："
                + userInfo.getBusinessLicense()));

    }

    /**
     * Shows a confirm dialog whose negative callback performs the logout: force logout, clear the
     * "crm_if_acitivate" flag, finish all activities, then jump to the login screen. The intent is
     * built before the activities are finished. The stat event is recorded as soon as the dialog
     * is built, whether or not the user confirms.
     */
    private void confirmLogout() {
        DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
        options.title = getString(R.string.alert_title);
        options.message = getString(R.string.sure_to_exit_info);
        options.negativeCallback = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(hostActivity, FC_2138_GskLoginActivity.class);
                UserManager.getInstance(hostActivity).forceLogout(hostActivity);
                PreferenceStore.putBoolean(hostActivity, "crm_if_acitivate", false);
                finishAllActivities();
                NaviEngine.doJumpForward(GSKPersonInfosActivity.this.hostActivity, intent);
            }
        };
        DialogFactory.buildMessageDialog(this.hostActivity, options);
        WinStatUtils.addEvent(GSKPersonInfosActivity.this.hostActivity, "FC_GSK_PERSON_INFO_EXIT",
                getString(R.string.FC_GSK_PERSON_INFO_EXIT));
    }

    /**
     * 创建一行个人信息文本
     */
    private TextView createInfoRow(String text) {
        // Full-width row with white 16 sp text, a divider drawable below the text spaced 10 px
        // away, and 30 px of padding above and below.
        TextView textview = new TextView(this.hostActivity);
        textview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textview.setTextSize(16);
        textview.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable
                (R.drawable.wincrm_line_secrap_yugao));
        textview.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textview.setTextColor(Color.parseColor("#ffffff"));
        textview.setCompoundDrawablePadding(10);
        textview.setPadding(0, 30, 0, 30);
        textview.setText(text);
        return textview;
    }

    /**
     * Maps "0" to "3" to role strings, for example "2" gives the pharmacist text. Any other value,
     * including null, returns null.
     */
    public String getRoleName(String identify) {
        String role = null;
        if ("0".equals(identify)) {
            role = getString(R.string.store_manager);
        } else if ("1".equals(identify)) {
            role = getString(R.string.shop_assistant);
        } else if ("2".equals(identify)) {
            role = getString(R.string.pharmacist);
        } else if ("3".equals(identify)) {
            role = getString(R.string.store_member);
        }
        return role;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and so are request codes not listed below.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 店务管理
                case 8209:
                    // Re-queries the profile after shop administration, since that screen may have
                    // changed it.
                    customerRequest.send(false);
                    break;
                // 从相册中选取
                case 8214:
                    if (data != null) {
                        try {
                            // 得到图片的全路径
                            avatarUri = data.getData();
                            avatarPicker.cropImage(avatarUri);
                        } catch (Exception e) {
                            Logger.timeTraceError(e);
                        }
                    }
                    break;
                // 照相获取图片
                case 8213:
                    try {
                        // Builds the Uri from the picker's camera file path and stores it in
                        // avatarUri for the later crop result.
                        File tempFile = new File(avatarPicker.getCameraPath());
                        avatarUri = Uri.fromFile(tempFile);
                        avatarPicker.cropImage(avatarUri);
                    } catch (Exception e) {
                        Logger.timeTraceError(e);
                    }
                    break;
                // 裁剪完毕
                case 8215:
                    // avatarUri is null if no gallery or camera result came first in this
                    // instance; then nothing is decoded or uploaded, and likewise if decoding
                    // returns null.
                    if (avatarUri != null) {
                        avatarBitmap = avatarPicker.decodeBitmap(avatarUri);
                        if (avatarBitmap != null) {
                            uploadAvatar();
                        }
                    }
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews, and showUserInfoRows after it, because the
        // rows need infoLayout and userInfo.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_cmmn_person_modify_infos);
        initViews();
        showUserInfoRows();
        setPageInfoWithExtra("FC_GSK_INFO_DETAIL", null, null,
                getString(R.string.FC_GSK_INFO_DETAIL));
    }

    @Override
    public void onProtocolResult(int protocolId, ResponseParser response, String reqTag) {
        // A nonzero error is dropped without a message, so the screen keeps the cached data.
        if (response.error == 0) {
            // 修改用户信息之后，重新查询个人信息
            parseCustomerInfo(response.content);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume; the right button opens shop administration through
        // shopAdminClickListener.
        titleBar.setTitle(getString(R.string.personal_data));
        titleBar.setRightBackground(R.drawable.btn_modify_personinfo);
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnListener(shopAdminClickListener);
    }

    private ImageLoader.LoadListener imageLoadCallback = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onImageLoaded(int index, String url, Bitmap bitmap) {
            // A null bitmap leaves the previous avatar; a loaded one is shown cropped to a circle.
            if (bitmap != null) {
                avatarImage.setImageBitmap(BitmapUtils.toCircle(bitmap));
            }
        }

    };
}
