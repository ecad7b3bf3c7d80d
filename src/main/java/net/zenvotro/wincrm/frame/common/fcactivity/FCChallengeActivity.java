/*
 * Shows a challenge page whose background image reflects the user's current round. It has a start
 * image, an introduction button and a ranking button, and each opens a child entry of the page's
 * tree item. The round comes from a getRound ChallengeRecord request sent with the logged-in
 * user's card code. RoundResultListener turns the reply into an index into rounds and stores it in
 * the static currentRound, which later loadRound calls reuse. A click from a user who is not
 * logged in goes to the login page, unless it is on the introduction button.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ChallengeRecord;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;

import org.json.JSONException;
import org.json.JSONObject;

public class FCChallengeActivity extends ResourcePageBase implements View.OnClickListener {

    private static final String TAG = FCChallengeActivity.class.getSimpleName();

    private Activity activity;

    private ImageView startImage;

    private RelativeLayout daoLayout;

    private View rootView;

    /**
     * This is static, so the value outlives the page instance. While it is non-zero, loadRound
     * reuses it instead of asking the server.
     */
    public static int currentRound = 0;

    /**
     * Background images indexed by round. Index 0 serves round 0 or 1, and any round of 6 or more
     * shows the last image.
     */
    private static int[] rounds = new int[] {
            R.drawable.wincrm_bg_cmmn_student_layer_0,
            R.drawable.wincrm_bg_cmmn_student_layer_1,
            R.drawable.wincrm_bg_cmmn_student_layer_2,
            R.drawable.wincrm_bg_cmmn_student_layer_3,
            R.drawable.wincrm_bg_cmmn_student_layer_4,
            R.drawable.wincrm_bg_cmmn_student_layer_5,
    };

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        this.activity = activity;
        rootView = inflater.inflate(R.layout.wincrm_acvt_comm_stu_zhan, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        rootView.findViewById(R.id.action_introduce_btn).setOnClickListener(this);
        rootView.findViewById(R.id.ranking_btn).setOnClickListener(this);
        startImage = (ImageView) rootView.findViewById(R.id.start_img);
        daoLayout = (RelativeLayout) rootView.findViewById(R.id.dao_rlayout);
        ViewGroup.LayoutParams params = startImage.getLayoutParams();
        // The start image is a square two fifths of the screen wide, so on a 1080 pixel screen it
        // is 432 by 432.
        params.width = getScreenWidth() * 2 / 5;
        params.height = getScreenWidth() * 2 / 5;
        startImage.setLayoutParams(params);

        // The bottom padding is a quarter of the screen width, which is 270 pixels on a 1080 pixel
        // screen.
        rootView.findViewById(R.id.dao_layout).setPadding(0, 0, 0, getScreenWidth() / 4);

        startImage.setOnClickListener(this);

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // loadRound is only called from here, so the round background is set or requested when the
        // page stops.
        loadRound();
    }

    @Override
    protected void onViewReady() {
        dismissLoading();
    }

    private void loadRound() {
        // An index of 0 counts as not loaded. Rounds 0 and 1 both store 0, so for them the request
        // is sent again on each call.
        if (currentRound == 0) {
            // With no logged-in user, no request is sent and the background stays as the layout
            // set it.
            if (!UserManager.getInstance(activity).isLoggedIn(ChannelChecks.isBookChannel()||ChannelChecks.isConsumerChannel())){
                return;
            }

            showWaitingDialog();

            String cardCode = UserManager.getInstance(activity).getCurrentUser().getCardCode();
            ChallengeRecord challengeRecord = new ChallengeRecord(activity, "getRound", cardCode, null);
            challengeRecord.send(true);
            challengeRecord.setListener(new RoundResultListener());
        } else {
            daoLayout.setBackgroundResource(rounds[currentRound]);
        }

    }

    @Override
    public void onClick(View v) {

        // The login check runs before the switch. A logged-out user who clicks anything except the
        // introduction button is sent to FC_2132_Login, and that includes ids the switch does not
        // handle.
        if (!UserManager.getInstance(activity).isLoggedIn(ChannelChecks.isBookChannel()||ChannelChecks.isConsumerChannel()) && v.getId() != R.id.action_introduce_btn) {
            Intent intent = new Intent(activity, FC_2132_Login.class);
            NaviEngine.doJumpForward(activity, intent);
        } else {
            switch (v.getId()) {
                // Child 0 of pageItem is the start target, child 1 is the introduction and child 2
                // is the ranking. If loading the child or parsing its JSON fails, the error is
                // logged and the click does nothing more.
                case R.id.start_img:
                    try {
                        TreeItem pageSub = TreeItem.getOrLoad(pageItem.getChildCode(0));
                        NaviEngine naviEngine = new NaviEngine(pageItem, pageSub, activity);
                        naviEngine.doAction();
                    } catch (ContentDao.DaoException e) {
                        Logger.timeTraceError(e);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                    break;
                case R.id.action_introduce_btn:
                    try {
                        TreeItem pageSub = TreeItem.getOrLoad(pageItem.getChildCode(1));
                        NaviEngine naviEngine = new NaviEngine(pageItem, pageSub, activity);
                        naviEngine.doAction();
                    } catch (ContentDao.DaoException e) {
                        Logger.timeTraceError(e);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                    break;
                case R.id.ranking_btn:
                    try {
                        TreeItem pageSub = TreeItem.getOrLoad(pageItem.getChildCode(2));
                        NaviEngine naviEngine = new NaviEngine(pageItem, pageSub, activity);
                        naviEngine.doAction();
                    } catch (ContentDao.DaoException e) {
                        Logger.timeTraceError(e);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                    break;
            default:
                break;
            }
        }
    }

    /**
     * Handles the getRound reply. Its body runs through runOnMainThread because it sets a view
     * background.
     */
    class RoundResultListener implements BaseRequest.ProtocolListener {

        @Override
        public void onProtocolResult(int reqNo, final ResponseParser parser, String cancelled) {
            // A non-zero error code only ends the waiting dialog; currentRound keeps its previous
            // value.
            dismissLoading();
            if (parser.error == 0) {
                UtilsThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Example: a reply with round 3 stays at 3 because it is below 6,
                            // drops to index 2 and shows layer_2. Round 9 is capped at 6 and gives
                            // index 5, and round 0 gives -1, which is raised to 0. A reply without
                            // round changes nothing, and any parse error is only logged.
                            JSONObject resultObject = new JSONObject(parser.content);
                            if (resultObject.has("round")) {
                                currentRound = resultObject.getInt("round");
                                currentRound = currentRound < rounds.length ? currentRound : rounds.length;
                                currentRound -= 1;
                                currentRound = currentRound >= 0 ? currentRound : 0;
                                daoLayout.setBackgroundResource(rounds[currentRound]);
                            }
                        } catch (Exception ex) {
                            Logger.timeTraceArgs(TAG, ex.getMessage());
                        }

                    }
                });

            }
        }
    }

}
