/*
 * Hosts the login and registration screens as two fragments that take turns in one container,
 * swapped by a two-button radio group that also changes the title. onCreate reuses whatever
 * fragment the fragment manager restored before creating new ones, so a recreated activity does
 * not stack a second fragment. The back key and the title bar's back handler both send a local
 * "login canceled" broadcast when the launching intent set "login finished" to true. The "pfc"
 * extra is passed to setPageInfo for page statistics.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatBaseFragmentActivity;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.login.LoginFragment;
import net.zenvotro.wincrm.frame.membermgr.sign.login.RegisterWithValidCodeFragment;

/**
 * 用户登录
 */
public class FC_2139_Login_FragmentActivity extends WinStatBaseFragmentActivity {
    public static final String TAG = FC_2139_Login_FragmentActivity.class.getSimpleName();
    /**
     * Kept across tab switches so returning to the login tab reuses one instance; onCreate sets it
     * to the restored LoginFragment if there is one, otherwise to a new one.
     */
    private Fragment loginFragment;
    /**
     * Stays null until the register tab is first picked, unless the container already held a
     * RegisterWithValidCodeFragment when the activity was recreated.
     */
    private Fragment registerFragment;
    private TitleBarView titleBar;
    /**
     * Assigned in onCreate before initTitleBar runs, so the casts to Activity in the back listener
     * see this activity.
     */
    private Context activity;
    private String pfc;

    private void initTitleBar()
    {
        this.titleBar = (TitleBarView)this.findViewById(R.id.title_bar);

        this.titleBar.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                // Same rule as onBackPressed: only a caller that passed "login finished" as true
                // gets the cancel broadcast; either way the result is RESULT_OK before navigating
                // back.
                if (((Activity) activity).getIntent().getBooleanExtra("login finished", false))
                {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login canceled"));
                }
                ((Activity) activity).setResult(Activity.RESULT_OK);
                NaviEngine.doJumpBack((Activity) activity);
            }
        });
        if(ChannelChecks.isBabyCareChannel()){
            titleBar.hideBottomLine();
        }
        // With the back button GONE, the listener set above stays attached but cannot be tapped.
        this.titleBar.setBackBtnVisiable(View.GONE);

        this.titleBar.setTitle(getString(R.string.login_label));

    }

    @Override
    public void onBackPressed() {

        if (getIntent().getBooleanExtra("login finished", false))
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("login canceled"));
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2132_fragmentactivity);
        activity = this;


        // After a recreation the fragment manager has already re-added the previous fragment, so
        // its type decides which field it fills.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof RegisterWithValidCodeFragment) {
            registerFragment = current;
        }
        loginFragment = current instanceof LoginFragment ? current : new LoginFragment();
        // Adding only into an empty container avoids a second fragment on top of a restored one;
        // in the restored case the existing fragment stays shown.
        if (current == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,loginFragment).commit();
        }


        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.login_btn){
                    group.setBackgroundResource(R.drawable.wincrm_bg_login_radio_left);
                    // replace swaps whole fragments, so the tab being left is removed from the
                    // container and its instance is kept only through the field.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment).commit();
                    titleBar.setTitle(getString(R.string.login_label));
                }else if (checkedId == R.id.register_btn){
                    group.setBackgroundResource(R.drawable.wincrm_bg_login_radio_right);
                    // Created lazily on the first switch to the register tab and reused after
                    // that.
                    if (registerFragment == null){
                        registerFragment = new RegisterWithValidCodeFragment();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, registerFragment).commit();
                    titleBar.setTitle(getString(R.string.login_regist));
                }


            }
        });

        initTitleBar();

        Intent it = this.getIntent();
        if (it != null)
        {
            // With no intent, pfc stays null and that null is what setPageInfo receives.
            pfc = it.getStringExtra("pfc");
        }
        this.setPageInfo("FC_2139", null, pfc);
        this.setPageDescription(getString(R.string.login_label));
    }


}
