/*
 * Shows a welcome page after the phone login; its enter button opens the main screen and finishes
 * this page, so back does not return to it.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

public class FC_2134_WelcomeActivity extends WinStatBaseActivity implements View.OnClickListener {

    private Activity activity;

    /**
     * Create activity.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Requested before setContentView, as Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wincrm_acvt_mmbr_fc_2134_welcome);
        this.setPageInfoWithExtra("FC_MeetingLogin_welcome", null, null, this.getString(R.string.FC_2134_enter_action));
        activity = this;
        findViewById(R.id.btn_enter).setOnClickListener(this);
    }

    private void enterMain() {
        Logger.timeTraceInMain();
        Intent intent = ResourceBase.getMainIntent(activity);
        // The finishing jump removes this page from the back stack.
        NaviEngine.doJumpForwardFinish(activity, intent);
    }

    /**
     * All click event interface.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_enter) {
            this.enterMain();
        }
    }
}
