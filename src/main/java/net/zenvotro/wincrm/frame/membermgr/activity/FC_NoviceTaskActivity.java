/*
 * Shows the novice task page: five tasks, each drawn as a progress bar with a percentage label,
 * plus a button for claiming the charm-value reward. initTaskViews fills every bar from the login
 * state, the current user's profile and head picture, and two flags in the "ArticleRecodes"
 * preference store. The button is active only when all five bars read 100 and a per-customer
 * claimed flag is unset. Tapping it sends a CustomerDetailRequest whose result reaches
 * onHandleMessage through the handler. A success there sets the claimed flag and greys the button,
 * so later visits open with it already disabled.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.CustomerDetailRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.newsmsg.NewsCache;

public class FC_NoviceTaskActivity extends ResourceDownloaderBaseActivity {

    private UserManager taskUserManager;
    private TextView charmValueView;
    private NewsCache newsMsgManager;
    /**
     * Preference store named "ArticleRecodes" holding the "browseflag" and "collectflag" booleans
     * that decide the article and collect tasks.
     */
    private PreferenceStore articleRecords;

    private ProgressBar registerProgress;
    private ProgressBar completeInfoProgress;
    private ProgressBar headImageProgress;
    private ProgressBar articleProgress;
    private ProgressBar collectProgress;

    private TextView registerPercentage;
    private TextView completeInfoPercentage;
    private TextView headImagePercentage;
    private TextView articlePercentage;
    private TextView collectPercentage;

    /**
     * Must run after onCreate has set taskUserManager and articleRecords, which it reads. Each bar
     * has a maximum of 100 and is set to 0 or 100. The one exception is the profile bar, which
     * shows 50 for a current user whose profile is incomplete; because canGetCharmValue needs 100
     * on every bar, that 50 still blocks the reward.
     */
    private void initTaskViews() {

        registerProgress = (ProgressBar) findViewById(R.id.complete_register_login_progressbar);
        registerProgress.setMax(100);
        registerPercentage = (TextView) findViewById(R.id.complete_register_login_percentage);
        completeInfoProgress = (ProgressBar) findViewById(R.id.complete_info_progressbar);
        completeInfoProgress.setMax(100);
        completeInfoPercentage = (TextView) findViewById(R.id.complete_info_percentage);
        headImageProgress = (ProgressBar) findViewById(R.id.head_image_progressbar);
        headImageProgress.setMax(100);
        headImagePercentage = (TextView) findViewById(R.id.head_image_percentage);
        articleProgress = (ProgressBar) findViewById(R.id.article_progressbar);
        articleProgress.setMax(100);
        articlePercentage = (TextView) findViewById(R.id.article_percentage);
        collectProgress = (ProgressBar) findViewById(R.id.collect_progressbar);
        collectProgress.setMax(100);
        collectPercentage = (TextView) findViewById(R.id.collect_percentage);

        // The argument is true on the member edition and otherwise equals isConsumerEdition(), so
        // it amounts to isMemberEdition() || isConsumerEdition().
        if (taskUserManager
                .isLoggedIn(ChannelChecks.isMemberEdition() ? true : ChannelChecks
                        .isConsumerEdition())) {
            registerProgress.setProgress(100);
            registerPercentage.setText("100%");
        } else {
            registerProgress.setProgress(0);
            registerPercentage.setText("0%");
        }

        // Without a current user, the profile and head picture tasks both show 0%.
        if (taskUserManager.getCurrentUser() != null) {
            if (taskUserManager.getCurrentUser().isProfileComplete()) {
                completeInfoProgress.setProgress(100);
                completeInfoPercentage.setText("100%");
            } else {
                completeInfoProgress.setProgress(50);
                completeInfoPercentage.setText("50%");
            }

            // Any non-null head picture value counts as done.
            if (taskUserManager.getCurrentUser().getHeadPic() != null) {
                headImageProgress.setProgress(100);
                headImagePercentage.setText("100%");
            } else {
                headImageProgress.setProgress(0);
                headImagePercentage.setText("0%");
            }
        } else {
            completeInfoProgress.setProgress(0);
            completeInfoPercentage.setText("0%");
            headImageProgress.setProgress(0);
            headImagePercentage.setText("0%");
        }

        if (articleRecords.getBoolean("browseflag", false)) {
            articleProgress.setProgress(100);
            articlePercentage.setText("100%");
        } else {
            articleProgress.setProgress(0);
            articlePercentage.setText("0%");
        }

        if (articleRecords.getBoolean("collectflag", false)) {
            collectProgress.setProgress(100);
            collectPercentage.setText("100%");
        } else {
            collectProgress.setProgress(0);
            collectPercentage.setText("0%");
        }

        // The button's colour and text are decided once here, after all bars are set; later only
        // onHandleMessage changes them.
        charmValueView = (TextView) findViewById(R.id.get_charm_value);
        if (canGetCharmValue()) {
            charmValueView
                    .setBackgroundColor(getResources().getColor(R.color.red));
            charmValueView.setText(getResources().getString(
                    R.string.mmbr_novice_task_get_charm_value));
        } else {
            charmValueView.setBackgroundColor(Color.parseColor("#eeeeee"));
            charmValueView.setText(getResources().getString(
                    R.string.mmbr_novice_task_already_get_charm_value));
        }

        charmValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is repeated at tap time, so the greyed button sends nothing; each
                // accepted tap sends one request and shows the waiting dialog.
                if (canGetCharmValue()) {
                    CustomerDetailRequest request = new CustomerDetailRequest(
                            FC_NoviceTaskActivity.this, UserManager
                                    .getInstance(FC_NoviceTaskActivity.this)
                                    .getCurrentUser().getCustomerId());
                    request.setListener(new BaseRequest.ProtocolListener() {
                        @Override
                        public void onProtocolResult(int reqId,
                                ResponseParser response, String voucher) {
                            Message msg = handler.obtainMessage(reqId);
                            msg.arg1 = response.error;
                            msg.obj = response.content;
                            handler.sendMessage(msg);
                        }
                    });
                    request.send(true);
                    showWaitingDialog();
                }
            }
        });

    }

    // All tasks are complete and the reward has not been collected yet
    private boolean canGetCharmValue() {
        // Reads the bars set by initTaskViews, so it only gives a meaningful answer after they are
        // filled. The claimed flag key is the customer id with "1" appended; for customer id "42"
        // the key is "421", the same key onHandleMessage writes.
        if (registerProgress.getProgress() == 100
                && completeInfoProgress.getProgress() == 100
                && headImageProgress.getProgress() == 100
                && articleProgress.getProgress() == 100
                && collectProgress.getProgress() == 100
                && !PreferenceStore.getBoolean(this, UserManager
                        .getInstance(FC_NoviceTaskActivity.this)
                        .getCurrentUser().getCustomerId()
                        + "1")) {
            return true;
        }
        return false;
    }

    private void initNoviceTitleBar() {
        TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.mmbr_novicetask));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_NoviceTaskActivity.this);
            }
        });

    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onHandleMessage(Message msg) {
        dismissLoading();
        switch (msg.what) {
        // Handles the reply to the button's request, and both 0 and the other accepted code mark
        // the reward as claimed. Any other code only closes the loading indicator, leaving the
        // button active for another try.
        case 182:
            if (msg.arg1 == 0
                    || msg.arg1 == 182002) {
                PreferenceStore
                        .putBoolean(
                                this,
                                UserManager
                                        .getInstance(FC_NoviceTaskActivity.this)
                                        .getCurrentUser().getCustomerId()
                                        + "1",
                                true);
                charmValueView.setBackgroundColor(Color.parseColor("#eeeeee"));
                charmValueView.setText(getResources().getString(
                        R.string.mmbr_novice_task_already_get_charm_value));
            }
            break;
        }
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_cmmn_novice_task_layout);
        taskUserManager = UserManager.getInstance(this);
        newsMsgManager = NewsCache.getInstance(this);
        articleRecords = new PreferenceStore(this,
                "ArticleRecodes");

        // initTaskViews reads taskUserManager and articleRecords, so they are assigned first.
        initTaskViews();
        initNoviceTitleBar();
        setDialogsEnabled(true);

        autoLoad = false;
    }
}
