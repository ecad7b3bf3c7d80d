/*
 * Shows the signed-in member's nickname, role and round avatar, and opens the personal info, store
 * management or password change page. onCreate fills the header from the cached current user and
 * builds one OperateRequest for that customer. onActivityResult sends that request when the
 * personal info or store management screen returns RESULT_OK. onProtocolResult passes a successful
 * reply to handleCustomerResult, which copies the matching customer's fields into userInfo, saves
 * them with UserInfoStore and repaints the header through showBriefInfo. Avatar images are fetched
 * by resourceLoader and delivered to avatarLoadListener.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.common.fcactivity.FC_ShopAdministration;

import java.util.ArrayList;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.CustomerInfo;
import net.zenvotro.component.protocol.p3xx.OperateRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_GSKPersonDataActivity extends GskCommBaseActivity implements View.OnClickListener, BaseRequest.ProtocolListener {
    private ImageView avatarView;
    private TextView infoView;
    /**
     * The current user from UserManager. handleCustomerResult changes this same object in place
     * and then persists it, so later reads of the user see the refreshed fields.
     */
    private net.zenvotro.component.usermgr.CustomerInfo userInfo;
    private OperateRequest personInfoRequest;
    /**
     * Reused by loadAvatar, which clears it before each request, so it holds at most one url at a
     * time.
     */
    ArrayList<String> imageUrls;
    private int screenWidth;
    /**
     * Target size for avatar decoding: one third of the screen width, with height 0. For example,
     * 1080 px wide gives 360.
     */
    private ImageSize imageSize;

    /**
     * Registered on resourceLoader in onCreate before the first loadAvatar call. State changes are
     * ignored, and a null bitmap leaves the current avatar in place.
     */
    private ImageLoader.LoadListener avatarLoadListener = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onImageLoaded(int picIndex, String cacheFileName, Bitmap src) {
            if (src != null) avatarView.setImageBitmap(BitmapUtils.toCircle(src));
        }
    };

    /**
     * Posts to the main handler so the TextView and avatar update on the UI thread, whatever
     * thread delivers the protocol result.
     */
    private void showBriefInfo(final String nickName, final String headPic) {
        UtilsThread.getMainHandler().post(new Runnable() {
            public void run() {
                String text = FC_GSKPersonDataActivity.this.getString(R.string.mmbr_brief_info);
                // getRoleName returns null for an unknown identity code, and String.format then
                // prints "null" in place of the role.
                infoView.setText(String.format(text, nickName, getRoleName(userInfo.getIdentity())));
                loadAvatar(headPic);
            }
        });
    }

    /**
     * Expects a "customer" field holding a JSON array string. Only the first entry whose
     * customerId equals the current user's is applied. A missing field or no match changes
     * nothing, and a JSONException is only logged.
     */
    private void handleCustomerResult(String jsonResult) {
        try {
            JSONObject json = new JSONObject(jsonResult);
            if (json.has("customer")) {
                JSONArray cusJson = new JSONArray(json.getString("customer"));
                for (int i = 0; i < cusJson.length(); i++) {
                    CustomerInfo cusInfo = new CustomerInfo();
                    cusInfo.parseJson(cusJson.get(i).toString());
                    if (cusInfo.getCustomerId().equals(userInfo.getCustomerId())) {
                        this.userInfo.setHeadPic(cusInfo.getHeadPic());
                        this.userInfo.setNickName(cusInfo.getNickName());
                        this.userInfo.setBusinessName(cusInfo.getBusinessName());
                        this.userInfo.setBusinessLicense(cusInfo.getBusinessLicense());
                        this.userInfo.setMobile(cusInfo.getMobile());
                        this.userInfo.setProvince(cusInfo.getProvince());
                        this.userInfo.setCity(cusInfo.getCity());
                        this.userInfo.setIdentity(cusInfo.getIdentity());
                        // The updated user is stored before the header is repainted, so the
                        // persisted copy and the screen show the same values.
                        UserInfoStore.storeUserInfo(this, net.zenvotro.component.usermgr.CustomerInfo.toJsonArray(this.userInfo).toString());
                        showBriefInfo(cusInfo.getNickName(), cusInfo.getHeadPic());
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }

    /**
     * A null or empty url keeps the current avatar. imageUrls is reused and cleared, so only this
     * one image is requested; the result arrives in avatarLoadListener.
     */
    private void loadAvatar(String url) {
        if (!TextUtils.isEmpty(url)) {
            imageUrls.clear();
            imageUrls.add(url);
            resourceLoader.loadImages(imageUrls, imageSize, null);
        }
    }

    /**
     * Maps identity codes "0" to "3" to role strings. Any other value, including null, gives null.
     */
    public String getRoleName(String roleCode) {
        String roleName = null;
        if ("0".equals(roleCode)) {
            roleName = getString(R.string.store_manager);
        } else if ("1".equals(roleCode)) {
            roleName = getString(R.string.shop_assistant);
        } else if ("2".equals(roleCode)) {
            roleName = getString(R.string.pharmacist);
        } else if ("3".equals(roleCode)) {
            roleName = getString(R.string.store_member);
        }
        return roleName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both request codes lead to the same refresh. Any other code, or a result other than
        // RESULT_OK (such as a cancel), leaves the page as it is.
        if (resultCode == Activity.RESULT_OK) {
            // 8209: 门店管理返回, 8210: 个人信息返回
            switch (requestCode) {
                case 8209:
                    personInfoRequest.send(true);
                    break;
                case 8210:
                    personInfoRequest.send(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 点击监听
     */
    @Override
    public void onClick(View view) {
        // The request codes 8210 and 8209 used here are the ones onActivityResult checks, so
        // returning from either screen refetches the profile. The password change jump expects no
        // result and triggers no refresh.
        switch (view.getId()) {
            case R.id.person_info_layout:
                Intent personIntent = new Intent(hostActivity, GSKPersonInfosActivity.class);
                NaviEngine.doJumpForwardWithResult(hostActivity, personIntent, 8210);
                break;
            case R.id.store_manger_v:
                Intent intent = new Intent(hostActivity, FC_ShopAdministration.class);
                NaviEngine.doJumpForwardWithResult(hostActivity, intent, 8209);
                break;
            case R.id.modify_pwd_v:

                NaviTreecodeJump.jumpByTreecode(hostActivity, "gskedp_xgmm");//使用导航跳转（修改密码）
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_cmmn_person_infomation);
        // The header is filled at once from this cached user. Server data replaces it only after
        // personInfoRequest gets a reply.
        userInfo = UserManager.getInstance(hostActivity).getCurrentUser();
        personInfoRequest = new OperateRequest(hostActivity, userInfo.getCustomerId(), null, "1");
        personInfoRequest.setListener(this);
        // The listener must be set before loadAvatar below, or the first avatar result would have
        // nowhere to go.
        resourceLoader.setListener(avatarLoadListener);
        //获取屏的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        imageSize = new ImageSize(screenWidth / 3, 0);
        imageUrls = new ArrayList<String>();
        //设置顶部头像和昵称
        avatarView = (ImageView) findViewById(R.id.avatar_img);
        infoView = (TextView) findViewById(R.id.info_tv);
        findViewById(R.id.person_info_layout).setOnClickListener(this);
        findViewById(R.id.store_manger_v).setOnClickListener(this);
        //个人修改密码按钮点击监听
        findViewById(R.id.modify_pwd_v).setOnClickListener(this);
        String text = getString(R.string.mmbr_brief_info);
        infoView.setText(String.format(text, userInfo.getNickName(), getRoleName(userInfo.getIdentity())));
        loadAvatar(userInfo.getHeadPic());
        setPageInfoWithExtra("FC_GSK_PERSON_INFO", null, null,
                getString(R.string.FC_GSK_PERSON_INFO));
    }


    @Override
    public void onProtocolResult(int protocolId, ResponseParser responseParser, String jsonResult) {
        // A non-zero error is ignored, so the header keeps the cached values.
        if (responseParser.error == 0) {
            handleCustomerResult(responseParser.content);
        }

    }
}
