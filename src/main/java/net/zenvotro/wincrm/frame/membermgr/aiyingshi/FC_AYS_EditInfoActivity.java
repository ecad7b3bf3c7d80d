/*
 * Lets the logged-in user change their nickname. loadUserInfo reads the current CustomerInfo and
 * prefills the field, or sends the user to login if there is none. On submit, the new nickname is
 * written into that CustomerInfo and uploaded through UserManager, and the callback forwards the
 * outcome to EditInfoHandler. On success the handler posts USER_INFO_CHANGED and closes the page;
 * on failure it puts back the nickname saved in previousNickname.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.wincrm.R;

/**
 * 修改昵称
 */
public class FC_AYS_EditInfoActivity extends BaseWinstatActivity implements
        View.OnClickListener
{
    private EditText nicknameEdit;

    private UserManager userMgr;
    private CustomerInfo userInfo;

    private EditInfoHandler handler;

    /**
     * Nickname from before the pending upload. The handler reads it only on failure, to undo the
     * local change.
     */
    private String previousNickname;

    private void setupTitleBar()
    {
        TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        titleBar.setTitle(this.getString(R.string.modify_nickname));
        titleBar.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NaviEngine.doJumpBack(FC_AYS_EditInfoActivity.this);
            }
        });
    }

    private void loadUserInfo()
    {
        this.userMgr = UserManager.getInstance(this);
        this.userInfo = this.userMgr.getCurrentUser();
        if (null == this.userInfo)
        {
            NaviEngine.doJumpToLogin(this, -1);
        }
        else
        {
            this.handler = new EditInfoHandler(this);
            // A null nickname shows as an empty field.
            this.nicknameEdit.setText(this.userInfo.getNickName() == null ? "" : this.userInfo.getNickName());
        }
    }

    private void submitNickname()
    {
        String nickname = this.nicknameEdit.getEditableText().toString().trim();
        // Input is trimmed first, so a name of only spaces counts as empty. A name equal to the
        // current one closes the page without any upload.
        if (TextUtils.isEmpty(nickname))
        {
            ToastHelper.showMessage(this, R.string.member_hint_nickname);
        }
        else if (nickname.equals(this.userInfo.getNickName()))
        {
            NaviEngine.doJumpBack(this);
        }
        else
        {
            // The cached user object is changed before upload and is restored if the upload
            // fails.
            this.previousNickname = this.userInfo.getNickName();
            this.userInfo.setNickName(nickname);
            this.showLoading(R.string.member_info_update_wait);

            // The changed user object is converted with CustomerInfo.toJsonArray and uploaded, and
            // the outcome arrives in userInfoCallback.
            this.userMgr.uploadData(CustomerInfo.toJsonArray(userInfo), null, null, this.userInfoCallback);
        }
    }

    private UserCallback userInfoCallback = new UserCallback()
    {

        @Override
        public void onResult(ResponseParser respParser, String requestJson, Object custInfo)
        {
            // Only the error code is used; the request JSON and the returned object are ignored.
            // The outcome goes to the handler, which was created on the main thread during
            // onCreate.
            if (respParser.error == 0)
            {
                handler.sendEmptyMessage(EditInfoHandler.ACTION_UPDATE_SUCCESS);
            }
            else
            {
                handler.sendEmptyMessage(EditInfoHandler.ACTION_UPDATE_FAIL);
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.ays_editinfo_ok_v)
        {
            this.submitNickname();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mmbr_ays_editinfo_layout);

        this.nicknameEdit = (EditText) this.findViewById(R.id.ays_editinfo_nickname_v);
        this.findViewById(R.id.ays_editinfo_ok_v).setOnClickListener(this);

        this.setupTitleBar();
        // Must run after the nickname field is found, because it writes into that field and
        // creates the handler.
        this.loadUserInfo();

        this.setPageInfoWithExtra("FC_CHANGE_NICK_NAME", null, null, this.getString(R.string.modify_nickname));
    }

    /**
     * Holds the activity weakly, so results that arrive after it is gone are dropped.
     */
    static class EditInfoHandler extends Handler
    {
        public static final int ACTION_UPDATE_SUCCESS = 0;
        public static final int ACTION_UPDATE_FAIL = 1;

        WeakReference<FC_AYS_EditInfoActivity> activityRef;

        public EditInfoHandler(FC_AYS_EditInfoActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FC_AYS_EditInfoActivity activity = this.activityRef.get();
            if (null != activity)
            {
                activity.dismissLoading();
                switch (msg.what)
                {
                    case ACTION_UPDATE_SUCCESS:
                        ToastHelper.showMessage(activity, R.string.modify_userinfo_success);
                        // Posts USER_INFO_CHANGED through MsgCenter before the page closes.
                        MsgCenter.post(MsgType.USER_INFO_CHANGED);
                        NaviEngine.doJumpBack(activity);
                        break;
                    case ACTION_UPDATE_FAIL:
                        // Puts the cached user object back to the value saved in submitNickname,
                        // so the rejected name does not stay in memory.
                        activity.userInfo.setNickName(activity.previousNickname);
                        ToastHelper.showMessage(activity, R.string.modify_userinfo_fail);
                        break;
                }
            }
        }
    }
}
