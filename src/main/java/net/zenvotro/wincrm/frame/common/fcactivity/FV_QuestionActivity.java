/*
 * Runs one round of a timed quiz challenge: it requests a question from the server, shows its
 * picture or downloads its video, lists the answer options, counts down, and submits or cancels
 * the answer. Server replies and background progress arrive as messages to MessageHandler, which
 * calls back into the activity: 0 carries a reply, 1 drives the loading dots, 5 and 6 report video
 * download state, and 7 carries an error code. One Challenge object is filled by the getChallenge
 * reply and later carries the chosen answer into submitChallenge. A submitted answer ends in
 * FV_GameResultActivity or in an offer of another challenge.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ChallengeRecord;
import net.zenvotro.component.protocol.datamodle.Challenge;
import net.zenvotro.component.protocol.datamodle.QuestionOption;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadProgressListener;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FV_QuestionActivity extends ResourceDownloaderBaseActivity implements View.OnClickListener {

    private static final String TAG = FV_QuestionActivity.class.getSimpleName();
    private static ProgressDialog2 waitingDialog;

    private MessageHandler handler;

    private TextView titleText;
    private LinearLayout answerContainer;
    /**
     * True until hideLoading runs. While it is true, back leaves at once instead of asking whether
     * to give up.
     */
    private boolean loading = true;
    private CountDownTimer timer;
    private AnswerClickListener answerClickListener;
    private Activity activity;
    private Timer dotsTimer;
    private LinearLayout mainLayout;
    private LinearLayout loadLayout;
    private ImageView questionImage;
    private ImageView titleIcon;
    private ImageView playIcon;
    private ImageView clockIcon;
    private TextView timeText;
    private TextView warnText;
    private String loadingText;
    private String loadingTextBase;
    private String videoPath;
    private DownloadManager downloaderManager;
    /**
     * Counts 1 to 3 in updateLoadingDots to choose how many dots follow the loading text.
     */
    private int dotCount = 0;
    private Challenge challenge;

    /**
     * One selector per option position, so option i gets answerBackgrounds[i].
     */
    private int[] answerBackgrounds = new int[] {R.drawable.wincrm_selector_btn_cmmn_a, R.drawable.wincrm_selector_btn_cmmn_b,
            R.drawable.wincrm_selector_btn_cmmn_c, R.drawable.wincrm_selector_btn_cmmn_d};

    private ImageLoader imageLoader;
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            hideLoading();
            questionImage.setImageBitmap(bitmap);
            questionImage.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams layoutParams = questionImage.getLayoutParams();
            layoutParams.width = getScreenWidth();
            layoutParams.height = getScreenWidth() * bitmap.getHeight() / bitmap.getWidth();
            questionImage.setLayoutParams(layoutParams);

            startCountDown(challenge.getSetTime());
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }
    };

    /**
     * Any earlier countdown is cancelled before the new one starts. The extra second keeps the
     * first tick, a few milliseconds under the full span, reading as setTime: with setTime 10 the
     * timer runs 11000 ms, and 10998/1000 shows 10s.
     */
    private void startCountDown(long setTime) {
        cancelCountDown();
        timer = new CountDownTimer((setTime + 1) * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timeText.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                timeText.setText("0s");
                // cancelCountDown only cancels the countdown; every path that ends a round
                // calls it first.
                cancelCountDown();

                // Time ran out. The player is told, and the server is sent cancelChallenge. The
                // dialog's only button leaves the screen.
                String warn = getString(R.string.question_challenge_time_out);
                showTimeoutDialog(warn);

                requestChallenge("cancelChallenge", challenge, false);
            }
        };

        timer.start();
    }

    /**
     * Dispatches a successful server reply by its opCode. getChallenge fills the shared challenge
     * and moves on to mode selection. submitChallenge goes to handleSubmitResult. cancelChallenge
     * needs no follow-up. Replies without an opCode are ignored, and malformed JSON is only
     * logged.
     */
    private void handleChallengeResponse(String response) {
        try {
            JSONObject content = new JSONObject(response);
            if (content.has("opCode")) {
                String opCode = content.getString("opCode");

                if ("getChallenge".equals(opCode)) {
                    dismissWaitingDialog();

                    challenge.parse(response);
                    chooseMode();
                } else if ("cancelChallenge".equals(opCode)) {

                } else if ("submitChallenge".equals(opCode)) {
                    handleSubmitResult(content);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * type selects what the buttons do. 2 comes from chooseMode for a boss question, 3 from
     * confirmGiveUp, and 4 from handleSubmitResult when it offers another challenge. The dialog
     * can't be closed without pressing a button.
     */
    private void showConfirmDialog(String warn, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(warn);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.challenge), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting the boss round shows it without options (isMatch false) and with
                // reload true, so a video question starts downloading. The options appear only
                // after the video is watched, in onActivityResult.
                if (2 == type) {
                    showBossMode(false, true);
                } else if (3 == type) {

                } else if (4 == type) {
                    // Starts a fresh round on the same screen: the loading panel returns and a new
                    // getChallenge is sent.
                    showLoading();
                    requestChallenge("getChallenge", null, true);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no_challenge), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Giving up mid-question tears the round down before leaving: the local video is
                // removed, both timers are stopped, and cancelChallenge is sent. The negative
                // button of every dialog type then leaves the screen.
                if (3 == type) {
                    deleteLocalVideo(videoPath);
                    cancelCountDown();
                    stopTimer();
                    requestChallenge("cancelChallenge", challenge, false);
                }
                NaviEngine.doJumpBack(activity);
            }
        });

        if (this.activity != null) {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * With no network, a one-button notice is shown and nothing is sent, so no waiting dialog
     * appears. Otherwise the request carries the current user's token, and its reply goes to
     * ChallengeResultCallback. The blocking waiting dialog is shown after sending and stays until
     * that callback dismisses it.
     */
    private void requestChallenge(String opCode, Challenge challenge, boolean submit) {
        Activity activityContext;
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = this.activity.getString(R.string.nw_failed);
            DialogFactory.createOneButtonDialog(this.activity, options);
            return;
        } else {
            activityContext = this.activity;
        }

        String tokenId = UserManager.getInstance(activityContext).getCurrentUser().getToken();

        ChallengeRecord record = new ChallengeRecord(activityContext, opCode, tokenId, challenge);
        record.setListener(new ChallengeResultCallback());
        record.send(true);

        showQuestionWaitingDialog();
    }

    /**
     * Appends a video line to the loading text and keeps it as loadingTextBase, so progress can be
     * added as a percentage. The download starts only when reload is true. It first removes any
     * older local copy, then queues a DownloadTask labelled with the current title text.
     */
    private void loadVideo(final String videoUrl, boolean reload) {
        loadingText += "\n" + getString(R.string.is_loading_question_video);
        loadingTextBase = loadingText;
        loadingText += "0%";
        questionImage.setImageResource(R.drawable.wincrm_bg_cmmn_video_default);
        questionImage.setScaleType(ImageView.ScaleType.FIT_XY);

        if (reload) {
            deleteLocalVideo(videoUrl);

            DownloadItem item = new DownloadItem();
            item.url = videoUrl;
            item.fileType = 1;
            item.type = 0;
            item.info = titleBar.getTitleView().getText().toString();

            DownloadTask task = new DownloadTask(item, null, item.type, item.fileType);
            task.setTrigger(1);
            downloaderManager.createTask(task);
            downloaderManager.addProgressListener(task, new DownloadProgressListener() {

                @Override
                public void onProgress(DownloadTask task, long totalSize, long currentSize, long totalProgress, long currentProgress) {
                    // Completion is detected as currentSize equal to totalSize. videoPath is then
                    // set to the URL, and onClick later maps it to the local file.
                    if (currentSize == totalSize) {
                        handler.sendEmptyMessage(5);
                        videoPath = videoUrl;
                    }

                    // For example, 512 of 2048 bytes gives 25, shown after the base text as 25%.
                    // The text change goes through handler message 6.
                    int percent = (int) (currentSize * 100 / totalSize);
                    loadingText = loadingTextBase + percent + "%";
                    handler.sendMessage(handler.obtainMessage(6, loadingText));
                }
            });
        }
    }

    /**
     * Inflates one row per option. Each option's content starts with a one-character label, so
     * AParis gives label A and text Paris. The row's tag bundle carries that label for the
     * confirmation text and the option's answer value for submission; AnswerClickListener reads
     * both.
     */
    private void buildAnswerOptions(List<QuestionOption> options) {
        View view;
        String answer;

        for (int i = 0; i < options.size(); i++) {
            view = layoutInflater.inflate(R.layout.wincrm_bg_cmmn_ques_item, null);

            answer = options.get(i).getContent();
            final TextView check = (TextView) view.findViewById(R.id.item_check_tv);
            check.setText(answer.substring(0, 1));
            check.setTextColor(Color.WHITE);
            final EditText content = (EditText) view.findViewById(R.id.item_content_tv);
            content.setText(answer.subSequence(1, answer.length()));
            content.setTextColor(Color.WHITE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 20, 0, 0);
            view.setLayoutParams(layoutParams);

            // The background is picked by position, so the option count must not exceed the
            // entries in answerBackgrounds.
            view.setBackgroundResource(answerBackgrounds[i]);
            Bundle argument = new Bundle();
            argument.putString("check", answer.substring(0, 1));
            argument.putString("answer", options.get(i).getAnswer() + "");
            view.setTag(argument);
            view.setOnClickListener(answerClickListener);

            answerContainer.addView(view);
        }
    }

    /**
     * Stops the countdown, then branches on isFinish and on the answer value stored in challenge
     * extra before submitting. With isFinish 0, extra 0 resets the round counter and shows the
     * success result; anything else shows a failure message, then the game-over result. Otherwise
     * (isFinish missing or non-zero), extra 0 removes the video, resets the round and offers
     * another challenge; anything else goes straight to game over.
     */
    private void handleSubmitResult(JSONObject content) {
        try {
            cancelCountDown();

            if (content.has("isFinish") && content.getInt("isFinish") == 0) {
                String extra = challenge.getExtra();

                if ("0".equals(extra)) {
                    FCChallengeActivity.currentRound = 0;
                    Intent intent = new Intent(this.activity, FV_GameResultActivity.class);
                    intent.putExtra("game_result", 0);
                    NaviEngine.doJumpForwardFinish(this.activity, intent);
                } else {
                    DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                    options.message = getString(R.string.question_final_fail);
                    options.negativeCallback = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, FV_GameResultActivity.class);
                            intent.putExtra("game_result", 1);
                            NaviEngine.doJumpForwardFinish(activity, intent);
                        }
                    };
                    DialogFactory.createMessageDialog(this, options);
                }
            } else {
                String extra = challenge.getExtra();

                if ("0".equals(extra)) {
                    deleteLocalVideo(videoPath);
                    // 复位当前轮数
                    FCChallengeActivity.currentRound = 0;
                    // The reply's point value fills the question_if_stop format string. With type
                    // 4, the positive button fetches a new question.
                    String warn = String.format(getString(R.string.question_if_stop), content.getString("point"));
                    showConfirmDialog(warn, 4);
                } else {
                    Intent intent = new Intent(this.activity, FV_GameResultActivity.class);
                    intent.putExtra("game_result", 1);
                    NaviEngine.doJumpForwardFinish(this.activity, intent);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Boss mode differs from normal mode only in its title and background; everything else is done
     * by refreshView.
     */
    private void showBossMode(boolean isMatch, boolean reload) {
        titleBar.setTitle("BOSS");
        mainLayout.setBackgroundResource(R.drawable.wincrm_bg_cmmn_ques_boss);
        refreshView(isMatch, reload);
    }

    /**
     * The image loader puts the picture into questionImage and calls imageLoadListener when it
     * finishes, which hides loading and starts the countdown. Progress is written straight to
     * warnText: 30 of 120 gives 25%, and a negative result is clamped to 0.
     */
    private void loadImage(String questionImage) {
        loadingText += "\n" + getString(R.string.is_loading_question_picture);
        loadingTextBase = loadingText;
        imageLoader.displayImage(questionImage, this.questionImage, null, imageLoadListener, new ImageLoadingProgressListener() {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                int percent = current * 100 / total;

                if (percent < 0) {
                    percent = 0;
                }

                loadingText = loadingTextBase + (percent) + "%";
                warnText.setText(loadingText);
            }
        });
    }

    private void showNormalMode(boolean isMatch, boolean reload) {
        mainLayout.setBackgroundResource(R.drawable.wincrm_bg_cmmn_ques_normal);
        titleIcon.setImageResource(R.drawable.wincrm_ic_cmmn_ques_tit_normal);
        refreshView(isMatch, reload);
    }

    /**
     * Boss questions (bossFlag 0) get their own give-up warning. Either way the choice goes
     * through dialog type 3.
     */
    private void confirmGiveUp() {
        String warn;

        if (challenge.getBossFlag() == 0) {
            warn = getString(R.string.are_you_sure_to_give_up_boss);
        } else {
            warn = getString(R.string.are_you_sure_to_give_up);
        }

        showConfirmDialog(warn, 3);
    }

    /**
     * Media depends on item type. Type 2 loads a picture. Type 3 downloads a video only when
     * reload is true and otherwise leaves the loading state unchanged. Any other type, or an empty
     * URL, just hides loading. The option list is then emptied so a second render doesn't stack
     * rows. isMatch decides whether the options, title icon, clock and question title are shown,
     * or whether the title and time are blanked instead.
     */
    private void refreshView(boolean isMatch, boolean reload) {
        // 显示媒体
        String questionUrl = challenge.getQuestion().getResUrl();
        if (!TextUtils.isEmpty(questionUrl)) {
            if (challenge.getItemType() == 2) {
                loadImage(questionUrl);
            } else if (challenge.getItemType() == 3) {
                if (reload) {
                    loadVideo(questionUrl, reload);
                }
            } else {
                hideLoading();
            }
        } else {
            hideLoading();
        }

        // 显示选项
        answerContainer.removeAllViews();
        List<QuestionOption> options = challenge.getQuestion().getOptions();
        if (isMatch) {
            // 显示文字
            buildAnswerOptions(options);

            // 样式
            titleIcon.setImageResource(R.drawable.wincrm_ic_cmmn_ques_tit_boss);
            clockIcon.setImageResource(R.drawable.wincrm_ic_cmmn_ques_clock);

            // 显示标题
            titleText.setText(challenge.getQuestion().getTitle());
        } else {
            // 题目标题不显示
            titleText.setText("");
            titleIcon.setImageBitmap(null);

            // 时间清除后也不显示
            timeText.setText("");
        }
    }

    /**
     * Runs on message 5 when the video download completes. The loading panel goes away and the
     * default video image stays as the tap target for playback.
     */
    private void showVideoPlaceholder() {
        hideLoading();
        questionImage.setImageResource(R.drawable.wincrm_bg_cmmn_video_default);
    }

    /**
     * Reached when the video player returns. Only resultCode is checked: RESULT_OK reveals the
     * boss question with its options, without downloading again, and starts the countdown. Other
     * results leave the screen as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // 显示Boss模式
            showBossMode(true, false);
            // 启动计时器
            startCountDown(challenge.getSetTime());
        }
    }

    /**
     * bossFlag 0 marks a boss question, which first asks the player through dialog type 2. Other
     * questions show normal mode with options at once and no video download.
     */
    private void chooseMode() {
        if (challenge.getBossFlag() == 0) {
            String warn = getString(R.string.question_if_continue_challenge);
            showConfirmDialog(warn, 2);
        } else {
            showNormalMode(true, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the picture and the play icon open the player, but only for video questions whose
        // file exists in the videos folder under the app root. The player is started with request
        // code 8, and its result arrives in onActivityResult.
        if (v.getId() == R.id.question_img || v.getId() == R.id.play_iv) {
            if (challenge.getItemType() == 3) {
                String fileName = FileUtil.getFileName(videoPath);
                File videoFile = new File(StoragePaths.appRootDir + "videos/" + fileName);
                if (videoFile.exists()) {
                    Intent videoIntent = new Intent(this, SignPlayVideoActivity.class);
                    videoIntent.putExtra("video_path", videoPath);
                    NaviEngine.doJumpForwardWithResult(this.activity, videoIntent, 8);
                }
            }
        }
    }

    @Override
    protected void applyPage(PageLayout page) {
        super.applyPage(page);
        // The title-bar back button mirrors the hardware back key. While loading, it leaves at
        // once, deleting the local video for video questions. After loading, it asks through
        // confirmGiveUp.
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loading) {
                    confirmGiveUp();
                } else {
                    if (challenge.getItemType() == 3) {
                        deleteLocalVideo(challenge.getQuestion().getResUrl());
                    }

                    NaviEngine.doJumpBack(activity);
                }
            }
        });
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {
        dismissLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_question_layout);

        this.activity = this;
        downloaderManager = DownloadManager.getInstance(getApplicationContext());
        titleBar = (TitleBarView)findViewById(R.id.title_bar);
        handler = new MessageHandler(this);
        // One Challenge instance serves the whole screen: replies parse into it, and submit and
        // cancel requests send it back.
        challenge = new Challenge();
        imageLoader = ImageLoader.getInstance();

        mainLayout = (LinearLayout)findViewById(R.id.ques_main_layout);
        loadLayout = (LinearLayout)findViewById(R.id.load_layout);
        questionImage = (ImageView)findViewById(R.id.question_img);
        answerContainer = (LinearLayout)findViewById(R.id.question_rg);
        titleText = (TextView)findViewById(R.id.question_title_tv);
        warnText = (TextView)findViewById(R.id.warn_tv);
        loadingText = getString(R.string.is_loading_question);
        warnText.setText(loadingText);

        titleIcon = (ImageView)findViewById(R.id.ques_tit_iv);
        playIcon = (ImageView)findViewById(R.id.play_iv);
        clockIcon = (ImageView)findViewById(R.id.clock_iv);
        timeText = (TextView)findViewById(R.id.time_tv);

        answerClickListener = new AnswerClickListener();
        questionImage.setOnClickListener(this);
        playIcon.setOnClickListener(this);

        // The first getChallenge goes out as soon as the views are bound. The dots timer then
        // animates the loading text every second.
        requestChallenge("getChallenge", null, false);
        startDotsTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are stopped so that neither the countdown nor the dots timer keeps firing
        // after the screen is gone.
        cancelCountDown();
        stopTimer();
    }

    private void cancelCountDown() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Three specific error codes close the screen once acknowledged. Any other error only shows
     * its message and keeps the player on the screen.
     */
    private void showErrorDialog(int errorCode) {
        if (errorCode == 48104 || errorCode == 48103 || errorCode == 48105) {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = ErrorCodes.getErrorMessage(errorCode);
            options.buttonCallback = new Runnable() {
                @Override
                public void run() {
                    NaviEngine.doJumpBack(activity);
                }
            };
            DialogFactory.createOneButtonDialog(this.activity, options);
        } else {
            DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
            options.message = ErrorCodes.getErrorMessage(errorCode);
            DialogFactory.createOneButtonDialog(this.activity, options);
        }
    }

    /**
     * java.util.Timer runs its task on its own thread, so each tick only posts message 1, and the
     * text change happens in MessageHandler. The first tick comes after one second, then one every
     * second.
     */
    private void startDotsTimer() {
        dotsTimer = new Timer();
        dotsTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(1));
            }
        }, 1000L, 1000L);
    }

    private void stopTimer() {
        if (dotsTimer != null) {
            dotsTimer.cancel();
        }
    }

    /**
     * Resets the loading text to the bare base string, dropping any progress lines appended by
     * earlier loads.
     */
    private void showLoading() {
        loading = true;
        loadLayout.setVisibility(View.VISIBLE);
        loadingText = getString(R.string.is_loading_question);
        warnText.setText(loadingText);
    }

    /**
     * Clearing loading is what switches back navigation over to the give-up prompt.
     */
    private void hideLoading() {
        loading = false;
        loadLayout.setVisibility(View.GONE);
    }

    /**
     * For video questions the local file is deleted on every back press, before the loading check.
     * Once loading is done, the press is consumed and the give-up dialog is shown. While loading,
     * default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (challenge.getItemType() == 3) {
                deleteLocalVideo(challenge.getQuestion().getResUrl());
            }

            if (!loading) {
                confirmGiveUp();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each request creates a new dialog that can't be cancelled. ChallengeResultCallback and the
     * getChallenge branch dismiss it.
     */
    private void showQuestionWaitingDialog() {
        waitingDialog = new ProgressDialog2(this.activity, 0, R.string.start_activity_waiting);
        waitingDialog.setCancelable(false);
        waitingDialog.show();
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.cancel();
        }
    }

    /**
     * Maps a video URL to its local file name in the videos folder under the app root and deletes
     * that file if it exists. Any download task found for the URL is then passed to startTask with
     * 0. Empty or null URLs are ignored.
     */
    private void deleteLocalVideo(String videoUrl) {
        if (!TextUtils.isEmpty(videoUrl)) {
            String fileName = FileUtil.getFileName(videoUrl);
            String videoPath = StoragePaths.appRootDir + "videos/" + fileName;
            File file = new File(videoPath);

            if (file.exists()) {
                file.delete();
            }

            DownloadTask task = downloaderManager.findTask(videoUrl);
            if (task != null) downloaderManager.startTask(task, 0);
        }
    }

    /**
     * The first call finds dotCount 0 and leaves the text unchanged. After that the count cycles
     * 1, 2, 3, adding one, two, then three dots. At 3 it is reset to 0, and the increment makes
     * the next call 1 again.
     */
    private void updateLoadingDots() {
        if (dotCount == 1) {
            warnText.setText(loadingText + ".");
        } else if (dotCount == 2) {
            warnText.setText(loadingText + "..");
        } else if (dotCount == 3) {
            warnText.setText(loadingText + "...");
            dotCount = 0;
        }

        dotCount++;
    }

    /**
     * Touches outside the dialog don't dismiss it. Its only button leaves the screen.
     */
    private void showTimeoutDialog(String warn) {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = warn;
        options.cancelOnTouchOutside = false;
        options.buttonCallback = new Runnable() {
            @Override
            public void run() {
                NaviEngine.doJumpBack(activity);
            }
        };
        DialogFactory.createOneButtonDialog(this.activity, options);
    }

    /**
     * Holds the activity through a WeakReference, so pending messages don't keep it reachable. If
     * the activity has been collected, the message is dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<FV_QuestionActivity> activityRef;

        public MessageHandler(FV_QuestionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FV_QuestionActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (msg.what == 0) {
                String content = msg.obj.toString();
                activity.handleChallengeResponse(content);
            } else if (msg.what == 1) {
                activity.updateLoadingDots();
            } else if (msg.what == 5) {
                activity.showVideoPlaceholder();
            } else if (msg.what == 7) {
                // Message 7 carries the error code as an object, which is turned back into an int
                // through its text form.
                activity.showErrorDialog(Integer.parseInt(msg.obj.toString()));
            } else if (msg.what == 6) {
                activity.warnText.setText(msg.obj.toString());
            }
        }
    }

    /**
     * Asks the player to confirm the tapped option by its label. On OK, the option's answer value
     * goes into challenge extra, the countdown stops so it can't expire during submission, and
     * submitChallenge is sent. Cancel leaves the question open.
     */
    private class AnswerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final Bundle answerBundle = (Bundle) v.getTag();
            builder.setMessage(String.format(getString(R.string.are_you_sure_to_choice), answerBundle.getString("check")));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    challenge.setExtra(answerBundle.getString("answer"));
                    cancelCountDown();
                    requestChallenge("submitChallenge", challenge, true);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Dismisses the waiting dialog, then posts the reply to the handler. Error 0 sends the content
     * as message 0; any other value sends the error code as message 7.
     */
    class ChallengeResultCallback implements BaseRequest.ProtocolListener {
        @Override
        public void onProtocolResult(int operation, ResponseParser data, String rawData) {
            dismissWaitingDialog();

            if (data.error == 0) {
                handler.sendMessage(handler.obtainMessage(0, data.content));
            } else {
                handler.sendMessage(handler.obtainMessage(7, data.error));
            }
        }
    }
}
