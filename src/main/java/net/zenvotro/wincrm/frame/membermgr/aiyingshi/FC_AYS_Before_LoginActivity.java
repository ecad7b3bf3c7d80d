/*
 * First login step: the user enters a mobile number, which is checked locally and then sent with
 * MobileLoginRequest. The response decides the next screen: code 0 opens FC_AYS_LoginActivity with
 * the number, 149001 opens FC_AYS_SetBabyInfoActivity in registration mode, and any other code
 * shows an error toast. A second button opens the login screen as a web user, without a number.
 * Both follow-up screens are started for a result, and a RESULT_OK from either closes this screen
 * with RESULT_OK too. Leaving by the title back button or the back key first broadcasts the
 * selected tab index.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.common.tabmanager.TabManager;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.MobileLoginRequest;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.InputValidator;
import net.zenvotro.wincrm.R;

/**
 * 登录分为两步，先输入手机号，接着输入密码并登陆
 */
public class FC_AYS_Before_LoginActivity extends BaseWinstatActivity implements
        View.OnClickListener, BaseRequest.ProtocolListener
{
    private EditText phoneEdit;
    private TitleBarView titleBar;

    private void setupTitleBar(){
        titleBar = (TitleBarView)this.findViewById(R.id.title_bar);
        titleBar.setTitle(this.getString(R.string.login_label));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPageBroadcast();
                NaviEngine.doJumpBack(FC_AYS_Before_LoginActivity.this);
            }
        });
    }

    /**
     * With a phone, the number goes to the login screen as "mobilePhone". Without one, the
     * "webUser" flag is set instead, so the two extras are never sent together.
     */
    private void jumpToLogin(boolean hasPhone)
    {
        Intent intent = new Intent(this, FC_AYS_LoginActivity.class);
        if(hasPhone)
        {
            intent.putExtra("mobilePhone", this.phoneEdit.getEditableText().toString());
        }else{
            intent.putExtra("webUser", true);
        }
        NaviEngine.doJumpForwardWithResult(this, intent, ComponentConstants.loginLabel);
    }

    /**
     * Sent only when the inherited decorViewFlag is set. It carries TabManager's selected index,
     * using the action name itself as the extra key.
     */
    private void sendPageBroadcast()
    {
        if(this.decorViewFlag)
        {
            Intent intent = new Intent();
            intent.setAction("net.zenvotro.action.ACTION_SHOW_PAGE");
            intent.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", TabManager.getInstance().getSelectedIndex());
            this.sendBroadcast(intent);
        }
    }

    /**
     * An empty input, or a number that fails InputValidator, stops with a toast before any request
     * is sent.
     */
    private void checkPhone(){
        String phone = this.phoneEdit.getEditableText().toString();
        if(TextUtils.isEmpty(phone)){
            ToastHelper.showMessage(this, R.string.member_active_no_phone);
        }else{
            if(!InputValidator.isValidPhone(phone)){
                 ToastHelper.showMessage(this, R.string.member_active_novalid_phone);
            }else{
                this.showWaitingDialog();
                MobileLoginRequest protocol = new MobileLoginRequest(this, phone);
                protocol.setListener(this);
                protocol.send(false);
            }
        }
    }

    private void jumpToSetBabyInfo()
    {
        String phone = this.phoneEdit.getEditableText().toString();
        Intent intent = new Intent(this, FC_AYS_SetBabyInfoActivity.class);
        intent.putExtra("mobilePhone", phone);
        // isRegiste marks the next screen as part of registration, and its result comes back under
        // mmbrRegister.
        intent.putExtra("isRegiste", true);
        NaviEngine.doJumpForwardWithResult(this, intent, ComponentConstants.mmbrRegister);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both follow-up screens report success the same way, so either one finishing with
        // RESULT_OK passes success on to this screen's caller.
        if(resultCode == Activity.RESULT_OK
                && (requestCode == ComponentConstants.mmbrRegister || requestCode == ComponentConstants.loginLabel))
        {
            this.setResult(Activity.RESULT_OK);
            NaviEngine.doJumpBack(this);
        }
    }

    @Override
    public void onClick(View v)
    {
            int id = v.getId();
            if (id == R.id.ays_before_login_next_v)
            {
                	WinStatUtils.addEvent(this, "FC_LOGIN_INPUT_MOBILE_NEXT", this.getString(R.string.fc_login_input_mobile_next));
                    checkPhone();
            }
            else if (id == R.id.ays_before_login_change_v)
            {
                	WinStatUtils.addEvent(this, "FC_LOGIN_INPUT_MOBILE_WEB_USER_LOGIN", this.getString(R.string.fc_login_input_mobile_web_user_login));
                    this.jumpToLogin(false);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mmbr_ays_before_login_layout);
        this.setupTitleBar();
        this.phoneEdit = (EditText)this.findViewById(R.id.ays_before_login_phone_v);
        this.findViewById(R.id.ays_before_login_next_v).setOnClickListener(this);
        this.findViewById(R.id.ays_before_login_change_v).setOnClickListener(this);
        this.setPageInfoWithExtra("FC_LOGIN_INPUT_MOBILE", null, null, this.getString(R.string.login_label));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only adds the broadcast; returning super's value keeps the normal back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            sendPageBroadcast();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProtocolResult(int reqType, final ResponseParser response, String extras)
    {
        // The response is handled in the ForegroundTask's onForeground, where the loading dialog
        // is closed before any branch runs.
        new ForegroundTask(){
            @Override
            public void onForeground() {
                FC_AYS_Before_LoginActivity.this.dismissLoading();
                if(response.error == 0)
                {
                    FC_AYS_Before_LoginActivity.this.jumpToLogin(true);
                }
                else if(response.error == 149001)
                {
                    FC_AYS_Before_LoginActivity.this.jumpToSetBabyInfo();
                }
                else
                {
                    ToastHelper.showMessage(FC_AYS_Before_LoginActivity.this,R.string.mall_request_error);
                }
            }
        }.start();
    }

}
