/*
 * Hosts a login fragment and a register fragment in one container, with a radio group switching
 * between them. onCreate reuses whatever fragment the fragment manager restored and adds a new
 * LoginFragment only when the container is empty. Both the title-bar back button and the system
 * back key send a local "login canceled" broadcast when the launching intent carried "login
 * finished" as true.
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

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.stat.WinStatBaseFragmentActivity;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.login.LoginFragment;
import net.zenvotro.wincrm.frame.membermgr.sign.login.RegisterFragment;

/**
 * @Description 登录（登录界面）
 *
 */
public class FC_2132_Login_FragmentActivity extends WinStatBaseFragmentActivity {
    public static final String TAG = FC_2132_Login_FragmentActivity.class.getSimpleName();

    /**
     * Holds this activity. Because it is typed as Context, the title-bar handler casts it back to
     * Activity.
     */
    private Context activity;
    private Fragment loginFragment;
    private Fragment registerFragment;
    private String startExtra;

    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView)findViewById(R.id.title_bar);
        titleBarView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = ((Activity)activity).getIntent();
                if (intent.getBooleanExtra("login finished", false)) {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login canceled"));
                }
                NaviEngine.doJumpBack((Activity)activity);
            }
        });
        titleBarView.setBackBtnVisiable(View.VISIBLE);
        titleBarView.setTitle(getString(R.string.login_label));
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("login finished", false)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("login canceled"));
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2132_fragmentactivity);

        activity = this;

        // After recreation the manager already shows a fragment, and reusing it avoids adding a
        // second one. If the restored fragment is a RegisterFragment, loginFragment is still a
        // fresh LoginFragment ready for switching back.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof RegisterFragment) {
            registerFragment = current;
        }
        loginFragment = current instanceof LoginFragment ? current : new LoginFragment();
        if (current == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
        }

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                if (arg1 == R.id.login_btn) {
                    arg0.setBackgroundResource(R.drawable.wincrm_bg_login_radio_left);
                    // replace swaps the container content. The same two fragment objects are
                    // reused on every switch, and the RegisterFragment is created lazily on first
                    // use.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment).commit();
                } else if (arg1 == R.id.register_btn) {
                    arg0.setBackgroundResource(R.drawable.wincrm_bg_login_radio_right);
                    if (registerFragment == null) {
                        registerFragment = new RegisterFragment();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, registerFragment).commit();
                }

            }
        });
        initTitleBar();

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is looked up under an empty key and passed on as the page statistics
            // extra. It stays null when the intent lacks it.
            startExtra = intent.getStringExtra("");
        }
        setPageInfo("", null, startExtra);
        setPageDescription(getString(R.string.login_label));
    }
}
