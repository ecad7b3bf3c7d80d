/*
 * Shows the signed-in member's profile (nickname, phone, email, city, expected birth date and one
 * row per child) and opens screens to edit these, change the password, add a child or log out.
 * loadUserInfo fills the views from UserManager's current user and rebuilds the child rows through
 * refreshChildList. It runs again when edit screens return, after a successful upload, and on
 * USER_INFO_CHANGED, while a child-info broadcast rebuilds only the child rows. A city picked on
 * the city screen is compared with the stored one and, if it differs, saved locally and uploaded.
 * The listeners and receiver registered in onCreate are removed in onDestroy.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserAccount2.ChildItem;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.CityManager.CityChangeListener;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2160_ModifyPassword;

/**
 * 会员个人信息
 *
 */
public class FC_AYS_MemberInfoActivity extends BaseWinstatActivity implements OnClickListener, MsgListener, CityChangeListener {
    /**
     * Resource ids reused as request codes for doJumpForwardWithResult; onActivityResult tells
     * returning screens apart by these two values, so they must differ.
     */
    private final static int cityRequestCode = R.string.city_selector_ok;
    private final static int editRequestCode = R.string.edit;

    private UserManager userManager;
    private CustomerInfo userInfo;
    private TextView nameView;
    private TextView phoneView;
    private TextView emailView;
    private TextView cityView;
    private TextView prebirthView;
    private LinearLayout childsLayout;
    /**
     * Child rows currently shown, kept so refreshChildList can remove exactly those views before
     * adding new ones; it must exist before the first loadUserInfo.
     */
    private List<AysChildView> childList;
    private UserAccount2 childGroup;
    private ChildInfoReceiver childInfoReceiver;
    private CityManager cityManager;

    private UserCallback userListener = new UserCallback() {
        @Override
        public void onResult(ResponseParser response, String code, Object bizError) {
            // The code is read inside the callback, and only this int is carried into the
            // foreground task.
            final int errorCode = response.error;
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    handleUserResult(errorCode);
                }
            }.start();
        }
    };

    /**
     * Examples: a null province with city Y gives "Y"; a non-municipality province X with city Y
     * gives "X Y", and with no city "X " with a trailing space; a municipality gives the city name
     * if present, else its own name; both null give an empty string. Every call in this class
     * passes a null province, so only the city-only branches run here.
     */
    private String formatAddress(Province province, City city) {
        String str = "";
        if (province != null) {
            if (province.isMunicipality()) {
                // municipality
                if (city != null) {
                    str = city.getName();
                } else {
                    str = province.getName();
                }
            } else {
                str = province.getName() + " ";
                if (city != null) {
                    str += city.getName();
                }
            }
        } else {
            if (city != null) {
                str = city.getName();
            } else {
                str = "";
            }
        }

        return str;
    }

    private void initViews() {
        initTitleBar();
        nameView = (TextView) this.findViewById(R.id.ays_memberinfo_name_view);
        nameView.setOnClickListener(this);
        phoneView = (TextView) this.findViewById(R.id.ays_memberinfo_phone_view);
        emailView = (TextView) this.findViewById(R.id.ays_memberinfo_email_view);
        cityView = (TextView) this.findViewById(R.id.ays_memberinfo_city_view);
        cityView.setOnClickListener(this);

        prebirthView = (TextView) this.findViewById(R.id.ays_memberinfo_prebirth_view);
        prebirthView.setOnClickListener(this);


        childsLayout = (LinearLayout) this.findViewById(R.id.ays_memberinfo_childs_layout);

        this.findViewById(R.id.ays_memberinfo_changpwd_view).setOnClickListener(this);

        this.findViewById(R.id.ays_memberinfo_childs_add_view).setOnClickListener(this);
        this.findViewById(R.id.ays_memberinfo_logout).setOnClickListener(this);

    }

    private void addChildView(UserAccount2.ChildItem childItem) {
        // Inserting at getChildCount() - 1 puts each new row just before the layout's current last
        // child, so that child stays at the end; on an empty layout the index is -1, which
        // ViewGroup treats as append.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        AysChildView childView = new AysChildView(FC_AYS_MemberInfoActivity.this, childItem);
        childList.add(childView);
        childsLayout.addView(childView.getView(), childsLayout.getChildCount() - 1, params);
    }

    private void loadUserInfo(boolean isFirstEnter) {
        // A null user sends the screen to login and leaves every view unfilled.
        userInfo = userManager.getCurrentUser();
        if (userInfo == null) {
            // not logged in
            NaviEngine.doJumpToLogin(FC_AYS_MemberInfoActivity.this, -1);
        } else {
            nameView.setText(userInfo.getNickName() == null ? "" : userInfo.getNickName());
            phoneView.setText(userInfo.getMobile() == null ? "" : userInfo.getMobile());
            emailView.setText(userInfo.getEmail() == null ? "" : userInfo.getEmail());

            City sCity = null;
            // The user's own city is used only when its name is non-empty; otherwise the city
            // selected in CityManager is shown, and if that is null too the label becomes empty.
            if (!TextUtils.isEmpty(userInfo.getCity())) {
                sCity = new City(userInfo.getCityId(), userInfo.getCity());
            }

            // if user doesn't have city
            if (sCity == null) {
                sCity = cityManager.getSelectedCity();
            }
            cityView.setText(formatAddress(null, sCity));

            if (!TextUtils.isEmpty(userInfo.getPreBirth())) {
                prebirthView.setText(userInfo.getPreBirth());
            } else {
                prebirthView.setText("");
            }
            refreshChildList();
        }
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.personal_information));
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_AYS_MemberInfoActivity.this);
            }
        });
    }

    /**
     * 处理用户信息查询结果
     */
    private void handleUserResult(int errorCode) {
        // Failure only hides the indicator and keeps the views as they were; success rereads the
        // whole profile.
        dismissLoading();
        if (errorCode == 0) {
            loadUserInfo(false);
        }
    }

    /**
     * Returns true only when the choice differs from the stored city. Traces: no stored city and a
     * non-null choice gives true; a null choice gives false; equal codes give false; different
     * codes fall back to CityManager.isSameCity on the two names, so a different code with a name
     * it treats as the same gives false. Reads userInfo, so a user must already be loaded.
     */
    private boolean isCityChanged(City sCity) {
        boolean sameCity = true;
        City userCity = null;
        if (userInfo.getCity() != null) {
            userCity = new City(userInfo.getCityId(), userInfo.getCity());
        }

        if (userCity == null) {
            if (sCity != null) {
                sameCity = false;
            }
        } else if (sCity != null && !sCity.getCode().equals(userCity.getCode())) {
            sameCity = CityManager.isSameCity(userCity.getName(), sCity.getName());
        }

        return !sameCity;
    }

    private void refreshChildList() {
        // Uses the account token from UserManager; when there is none, it builds an account from
        // the customer id and password so the item check below still has an object.
        childGroup = this.userManager.getUserToken();
        if (childGroup == null) {
            childGroup = new UserAccount2(userInfo.getCustomerId(), userInfo.getPassword());
        }
        // Old rows are removed first, so repeated refreshes from the broadcast or a reload do not
        // stack duplicate rows.
        for (AysChildView childView : childList) {
            childsLayout.removeView(childView.getView());
        }
        childList.clear();

        if (childGroup.getItems() != null && !childGroup.getItems().isEmpty()) {

            for (ChildItem item : childGroup.getItems()) {
                addChildView(item);
            }

        }
    }

    private void confirmLogout() {
        MessageOptions options = new MessageOptions();
        options.message = getString(R.string.logout_confirm);
        // The logout runs in the dialog's negativeCallback, and only if UserManager still reports
        // a login for the flag built from the two channel checks.
        options.negativeCallback = new java.lang.Runnable() {
            @Override
            public void run() {
                Context context = FC_AYS_MemberInfoActivity.this;

                if (UserManager.getInstance(FC_AYS_MemberInfoActivity.this)
                        .isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {
                    // force logout
                    UserManager.getInstance(FC_AYS_MemberInfoActivity.this).forceLogout(context);
                    // Inside the Runnable, this is the Runnable, so it is the sender; the
                    // MSG_LOGOUT message reaches this activity's own onMessage, registered in
                    // onCreate, which closes the screen.
                    MsgCenter.send(this, MsgType.MSG_LOGOUT);
                }
            }
        };
        DialogFactory.createMessageDialog(this, options);
    }

    @Override
    public void onMessage(Object sender, MsgType msgType, Object... args) {
        if (MsgType.MSG_LOGOUT.equals(msgType)) {
            NaviEngine.doJumpBack(this);
        } else if (MsgType.USER_INFO_CHANGED.equals(msgType)) {
            loadUserInfo(false);
        }
    }

    @Override
    public void onCitySelected(City city) {
        // Only the label changes; userInfo and the stored profile are left as they are.
        cityView.setText(formatAddress(null, city));
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean specialTag) {

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cityRequestCode) {
                if (data != null) {
                    City sCity = (City) data.getSerializableExtra("expandablecitiesactivity.selected.city");
                    boolean cityChanged = this.isCityChanged(sCity);
                    // An unchanged city leaves the views, stored data and server untouched.
                    if (!cityChanged) {
                        // same city
                    } else {
                        cityView.setText(formatAddress(null, sCity));
                        // A picked city replaces the province, so the province fields are cleared
                        // before the new city id and name are set.
                        userInfo.setProvinceId("");
                        userInfo.setProvince("");
                        if (sCity != null) {
                            userInfo.setCityId(sCity.getCode());
                            userInfo.setCity(sCity.getName());

                            // The local store and the upload both serialise the updated userInfo
                            // through CustomerInfo.toJsonArray; the upload's reply goes to
                            // userListener, which rereads the profile on success.
                            cityManager.selectCity(sCity, true);
                            // stored
                            UserInfoStore.storeUserInfo(this, CustomerInfo.toJsonArray(userInfo).toString());
                        }

                        // upload
                        userManager.uploadData(CustomerInfo.toJsonArray(userInfo), null,
                                null, userListener);
                    }
                }
            } else if (requestCode == editRequestCode) {
                // Nickname and expected-birth edits both return with editRequestCode, and either
                // way the profile is reread from UserManager.
                this.loadUserInfo(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ays_memberinfo_changpwd_view) {
            WinStatUtils.addEvent(this, "FC_PERSONAL_INFO_CHANGE_PASSWORD", this.getString(R.string.fc_personal_info_change_password));

            Intent toChangePwd = new Intent(this, FC_2160_ModifyPassword.class);
            toChangePwd.putExtra("isFrom393", false);
            NaviEngine.doJumpForward(FC_AYS_MemberInfoActivity.this, toChangePwd);
        } else if (id == R.id.ays_memberinfo_childs_add_view) {
            WinStatUtils.addEvent(this, "FC_PERSONAL_INFO_ADD_BABY", this.getString(R.string.fc_personal_info_add_baby));

            NaviEngine.doJumpForward(FC_AYS_MemberInfoActivity.this, new Intent(this, FC_AYS_AddChildActivity.class));
        } else if (id == R.id.ays_memberinfo_logout) {
            // logout
            this.confirmLogout();
        } else if (id == R.id.ays_memberinfo_city_view) {
            WinStatUtils.addEvent(this, "FC_PERSONAL_INFO_CHANGE_CITY", this.getString(R.string.fc_personal_info_change_city));

            NaviEngine.doJumpForwardWithResult(this, new Intent(this, FC_AYS_ChangeCityActivity.class),
                    cityRequestCode);
        } else if (id == R.id.ays_memberinfo_name_view) {
            WinStatUtils.addEvent(this, "FC_PERSONAL_INFO_CHANGE_NICK_NAME", this.getString(R.string.fc_personal_info_change_nick_name));

            NaviEngine.doJumpForwardWithResult(this, new Intent(this, FC_AYS_EditInfoActivity.class),
                    editRequestCode);
        } else if (id == R.id.ays_memberinfo_prebirth_view) {
            WinStatUtils.addEvent(this, "FC_PERSONAL_INFO_CHANGE_PRE_BIRTH", this.getString(R.string.fc_personal_info_change_pre_birth));

            Intent intent = new Intent(this, FC_AYS_SetBabyInfoActivity.class);
            intent.putExtra("isRegiste", false);
            intent.putExtra("title", this.getString(R.string.mmbr_ays_edit_pre_birth));
            // The current date is passed as birthday only when it is non-empty, so otherwise the
            // target screen gets no birthday extra.
            if (!TextUtils.isEmpty(userInfo.getPreBirth())) {
                intent.putExtra("birthday", userInfo.getPreBirth());
            }
            intent.putExtra("iseditPre", true);

            NaviEngine.doJumpForwardWithResult(this, intent, editRequestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mmbr_fc_ays_memberinfo_layout);

        // user manager
        userManager = UserManager.getInstance(this);
        // The list and the views must exist before loadUserInfo, which fills the views and
        // iterates childList.
        childList = new ArrayList<AysChildView>();
        childInfoReceiver = new ChildInfoReceiver();
        // Registered here and unregistered in onDestroy; ChildInfoReceiver checks the same action
        // string again.
        registerReceiver(childInfoReceiver, new IntentFilter("net.zenvotro.wincrm.action_child_info_changed"));

        MsgCenter.addListener(MsgType.MSG_LOGOUT, this);
        MsgCenter.addListener(MsgType.USER_INFO_CHANGED, this);

        cityManager = CityManager.getInstance();
        cityManager.addListener(this);

        initViews();
        loadUserInfo(true);

        // stat
        this.setPageInfoWithExtra("FC_PERSONAL_INFO", null, null, this.getString(R.string.personal_information));
    }

    class ChildInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the child rows are rebuilt; the other profile fields are not reread.
            if ("net.zenvotro.wincrm.action_child_info_changed".equals(intent.getAction())) {
                // update childs layout
                refreshChildList();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes each registration from onCreate, so the receiver and listeners do not outlive the
        // activity.
        unregisterReceiver(this.childInfoReceiver);
        MsgCenter.removeListener(this);
        cityManager.removeListener(this);
    }
}
