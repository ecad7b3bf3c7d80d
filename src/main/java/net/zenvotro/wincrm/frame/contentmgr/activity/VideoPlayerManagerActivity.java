/*
 * Plays one video from the intent's "uri" extra in a VideoView and resumes it from a position
 * saved in PreferenceStore under the "contentName" extra. Unless the edition is restricted,
 * completion runs handlePlaybackEvent, which submits points for watching. The receiver registered
 * in onCreate then waits for a "SUBMIT POINT SUCCESS" or "SUBMIT POINT FAILED" local broadcast. On
 * success it offers either a jump to the first QA task from the "taskList" extra or a share. Share
 * results arrive as MsgCenter messages to shareEventListener, which closes the share or QA screens
 * and this activity. The stored position doubles as a state marker: 0 after completion, 1 once
 * that completion is handled, otherwise the last position in milliseconds.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.points.MemberCache;
import net.zenvotro.wincrm.frame.membermgr.points.PointSubmitter;
import net.zenvotro.wincrm.frame.membermgr.points.ShareNoticeHandler;

/**
 * Extends WinStatBaseActivity, and the viewing time from onCreate to onDestroy is also reported as
 * a stat event.
 */
public class VideoPlayerManagerActivity extends WinStatBaseActivity {

    private static final String TAG = VideoPlayerManagerActivity.class
            .getSimpleName();
    /**
     * Written only in onPause; onResume reads its own local copy from PreferenceStore, so this
     * field does not drive resuming.
     */
    private int playPosition = 0;
    private VideoView videoView;
    private String uri;
    /**
     * Only element 0 is used, cast to JobsLayer in handlePlaybackEvent. The field is null in
     * restricted editions or when the extra is absent, and null selects the share dialog over the
     * QA dialog.
     */
    private ArrayList<Parcelable> taskList;
    private JobsLayer jobsLayer;
    private Context context;
    /**
     * Set once the completion listener passes the edition check. It stops onPause from overwriting
     * the completion marker and lets onResume submit points after a login detour.
     */
    private boolean playedToEnd = false;
    private BroadcastReceiver submitPointReceiver;
    private String videoScore;
    private String contentName;
    /**
     * Set when a QA task was found; decides which finish message sendFinishMessages and onRestart
     * send.
     */
    private boolean hasQaTask = false;
    private long startTime = 0;
    private String shareMessage;
    /**
     * Cleared by the error listener; a later completion then finishes the activity instead of
     * submitting points.
     */
    private boolean playbackOk = true;
    /**
     * True for no-points, patient and medical editions, which skip points, sharing, the submit
     * receiver and all MsgCenter listeners.
     */
    private boolean restricted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_mmbr_video_view_layout);
        startTime = System.currentTimeMillis();

        context = this;

        if (ChannelChecks.isNoPointsEdition()
                || ChannelChecks.isPatientEdition()
                || ChannelChecks.isMedicalEdition()) {

            restricted = true;
        }

        if (!restricted) {
            // Cleared on entry; sendFinishMessages reads this flag back after a share succeeds.
            WinShareSDKHelper.setFlag(false);
            PointSubmitter.setSource(PointSubmitter.PointSource.VIDEO);
            taskList = getIntent()
                    .getParcelableArrayListExtra("taskList");
            videoScore = getIntent().getStringExtra("videoScore");
        }

        // Read for every edition; a null contentName changes the title to a fallback and skips the
        // stat event in onDestroy.
        uri = getIntent().getStringExtra("uri");
        contentName = getIntent().getStringExtra("contentName");

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoPath(uri);

        MediaController mediaController = new MediaController(this);

        boolean showController = getIntent().getBooleanExtra("showMediaController", true);

        // The controller is hidden only when the extra is false and this is not a debug build, so
        // debug builds always show it.
        if (!showController && !AppConfig.isDebug()) {

            mediaController.setVisibility(View.INVISIBLE);

        } else {

            mediaController.setVisibility(View.VISIBLE);
        }

        videoView.setMediaController(mediaController);
        videoView.requestFocus();

        // setupPlayer branches on restricted, so it must run after restricted is settled above.
        initTitleBar();
        setupPlayer(mediaController);

        playbackOk = true;

        // Registered only for unrestricted editions; onDestroy unregisters only when the receiver
        // field is non-null, which keeps the two in step.
        if (!restricted) {
            registerSubmitPointReceiver();
        }
    }

    private void registerSubmitPointReceiver() {

        submitPointReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // An intent carries a single action, so at most one of the two branches below runs
                // per broadcast.
                if (TextUtils.equals(action, "SUBMIT POINT SUCCESS")) {
                    // With a QA task the dialog shows shareMessage, which handlePlaybackEvent
                    // builds from videoScore and the task's questionScore before it submits.
                    if (taskList != null) {

                        DialogFactory.MessageOptions opt = new DialogFactory.MessageOptions();
                        opt.message = shareMessage;
                        opt.cancelAction = new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        };
                        opt.confirmText = getString(R.string.qa_go_answer);
                        // isFinishing is checked once, when the dialog is built; if the activity
                        // is already finishing, no confirm action is attached.
                        opt.confirmAction = ((Activity) VideoPlayerManagerActivity.this.context)
                                .isFinishing() ? null : new Runnable() {
                            @Override
                            public void run() {
                                // The TempData entries, keyed "fromVideo" and by JobsLayer's
                                // simple name, are put just before the jump. With no treeCode
                                // nothing is stored and the activity only finishes.
                                if (jobsLayer != null &&
                                        !TextUtils.isEmpty(jobsLayer.treeCode)) {
                                    TempData.put("fromVideo", true);
                                    TempData.put(JobsLayer.class.getSimpleName(), jobsLayer);
                                    new NaviTreecodeJump((Activity) VideoPlayerManagerActivity.this.context)
                                            .doJump(jobsLayer.treeCode);
                                }
                                finish();
                            }
                        };

                        DialogFactory.createMessageDialog(VideoPlayerManagerActivity.this.context, opt);

                    } else {

                        String shareMsg;

                        // If the cached points cannot be parsed, the broadcast is dropped without
                        // a dialog and the activity stays open.
                        try {
                            MemberCache.getInstance(VideoPlayerManagerActivity.this.context).parsePoints();
                        } catch (NumberFormatException e1) {
                            return;
                        }
                        shareMsg = String.format(VideoPlayerManagerActivity.this.context.getString(R.string.share_to_point),
                                                 MemberCache.getInstance(VideoPlayerManagerActivity.this.context).getPoints());
                        DialogFactory.MessageOptions opt = new DialogFactory.MessageOptions();
                        opt.message = shareMsg;
                        opt.cancelAction = new Runnable() {

                            @Override
                            public void run() {

                                finish();
                            }
                        };
                        opt.confirmText = VideoPlayerManagerActivity.this.context.getString(R.string.share_title);
                        opt.confirmAction = new Runnable() {

                            @Override
                            public void run() {

                                ShareNoticeHandler shareNoticeHandler =
                                        ShareNoticeHandler.getInstance(VideoPlayerManagerActivity.this.context);
                                // The share-finish handler is registered before startShare is
                                // called.
                                shareNoticeHandler.registerShareFinish();

                                // The share title comes from TempData under ContentMgrCore's
                                // simple name, falling back to the videoshare string when none is
                                // stored.
                                String title = TempData.getString(ContentMgrCore.class.getSimpleName());

                                WinShareSDKHelper.startShare(VideoPlayerManagerActivity.this.context,
                                        (null == title)
                                                ? VideoPlayerManagerActivity.this.context.getString(R.string.videoshare)
                                                : title);
                            }
                        };

                        DialogFactory.createMessageDialog(VideoPlayerManagerActivity.this.context, opt);
                    }
                }

                if (TextUtils.equals(action, "SUBMIT POINT FAILED")) {

                    // Quiet editions skip the toast but still finish.
                    if (!ChannelChecks.isQuietEdition()) {
                        ToastHelper.showMessage(
                                VideoPlayerManagerActivity.this.context,
                                VideoPlayerManagerActivity.this.context.getString(R.string.video_submit_point_failed));
                    }
                    finish();
                }
            }

        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("SUBMIT POINT FAILED");
        filter.addAction("SUBMIT POINT SUCCESS");

        // Registered with LocalBroadcastManager, so only broadcasts sent within this app process
        // reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(submitPointReceiver,
                filter);
    }

    private void setupPlayer(MediaController mediaController) {

        // These five registrations must match the removals in onDestroy, which use the same
        // restricted check.
        if (!restricted) {
            MsgCenter.addListener(MsgType.SHARE_SUCCESS, shareEventListener);
            MsgCenter.addListener(MsgType.SHARE_FAILED, shareEventListener);
            MsgCenter.addListener(
                    MsgType.FINISH_SHARE_ACTIVITY_BY_CANCEL, shareEventListener);
            MsgCenter.addListener(
                    MsgType.FINISH_QA_ACTIVITY_AFTER_SHARE_SUCCESS, shareEventListener);
            MsgCenter.addListener(
                    MsgType.SINA_AUTH_NOTICE_MSG, shareEventListener);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Play-only and patient editions just close at the end, with no stored marker, no
                // login check and no points.
                if (ChannelChecks.isPlayOnlyEdition() || ChannelChecks.isPatientEdition()) {
                    finish();
                    return;
                }
                playedToEnd = true;
                // Position 0 marks the video as finished but not yet handled; handlePlaybackEvent
                // replaces it with 1 when it completes without an exception.
                PreferenceStore.putInt(context, contentName, 0);

                // When not logged in, the login screen opens with request code 0. After returning,
                // onResume sees position 0 with playedToEnd set and submits points then.
                if (!checkLoggedIn()) {

                    NaviEngine.doJumpToLogin((Activity) context, 0);

                } else if (playbackOk){

                    handlePlaybackEvent(MsgType.PLAYING_VIDEO_FINISH);

                } else {

                    // Completion after a playback error closes the activity without submitting
                    // points.
                    finish();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                ToastHelper.showMessage(context, context.getString(R.string.video_play_error));

                playbackOk = false;

                // Returning false makes MediaPlayer call the OnCompletionListener next, which then
                // sees playbackOk false.
                return false;
            }
        });
        // consume all touches on the controller
        mediaController.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Any exception, for example get(0) on an empty taskList or a failure inside submitPoint, is
     * logged. It also skips the write of 1, leaving the stored position at 0.
     */
    private void handlePlaybackEvent(MsgType msgType) {

        try {
            if (!restricted) {
                if (taskList != null) {
                    jobsLayer = (JobsLayer) taskList.get(0);
                    String task = jobsLayer.questionScore;
                    shareMessage = String.format(context.getString(R.string.share_to_qa), videoScore, task);
                    hasQaTask = true;
                }

                // shareMessage and hasQaTask are set before submitting so the success branch of
                // the receiver can read them.
                new PointSubmitter().submitPoint(this);
            }

            // Storing 1 marks the completion as handled. The next onResume reads 1, not 0, so it
            // seeks to 1 ms and plays again instead of submitting a second time; restricted
            // editions also land here.
            PreferenceStore.putInt(context, contentName, 1);

        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Receives the five share message types registered in setupPlayer; every case except
     * SHARE_SUCCESS closes this activity at once.
     */
    private MsgListener shareEventListener = new MsgListener() {

        @Override
        public void onMessage(Object sender, MsgType msgType, Object... params) {
            switch (msgType) {
                case SHARE_SUCCESS:
                    // The success dialog is built inside the ForegroundTask's onForeground; any
                    // exception there is logged and no dialog appears.
                    new ForegroundTask() {
                        @Override
                        public void onForeground() {
                            try {
                                MsgCenter.send(context,
                                        MsgType.FINISH_SHARE_ACTIVITY, true);
                                DialogFactory.MessageOptions opt = new DialogFactory.MessageOptions();
                                opt.message = context.getString(R.string.share_completed);
                                opt.cancelAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                };
                                // Confirming does not finish this activity here; it only sends the
                                // finish messages for the share and QA screens.
                                opt.confirmAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        sendFinishMessages();
                                    }
                                };
                                DialogFactory.createMessageDialog(context, opt);
                            } catch (Exception ex) {
                                Logger.timeTraceArgs(ex.getMessage());
                            }
                        }
                    }.start();
                    break;
                case SHARE_FAILED:
                    // Share failure and the Sina auth notice both close the share screen first,
                    // then this activity.
                    MsgCenter.send(context,
                            MsgType.FINISH_SHARE_ACTIVITY, true);
                    finish();
                    break;
                case FINISH_QA_ACTIVITY_AFTER_SHARE_SUCCESS:
                    finish();
                    break;
                case FINISH_SHARE_ACTIVITY_BY_CANCEL:
                    finish();
                    break;
                case SINA_AUTH_NOTICE_MSG:
                    MsgCenter.send(context,
                            MsgType.FINISH_SHARE_ACTIVITY, true);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The title falls back to the member_video_see string when no contentName was passed; the back
     * button navigates through NaviEngine.doJumpBack rather than calling finish.
     */
    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) this.findViewById(R.id.title_bar);
        titleBarView.setTitle((null == contentName) ? getString(R.string.member_video_see) : contentName);
        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(VideoPlayerManagerActivity.this);
            }
        });
    }


    /**
     * Only reports login state. The argument is true for enterprise, consumer and play-only
     * editions.
     */
    private boolean checkLoggedIn() {
        boolean hasLogin = UserManager.getInstance(context).isLoggedIn(
                (ChannelChecks.isEnterpriseEdition() || ChannelChecks.isConsumerEdition() || ChannelChecks.isPlayOnlyEdition()));
        return hasLogin;
    }

    private void sendFinishMessages() {

        // The flag was cleared in onCreate, so it is true only if it was set after this activity
        // started.
        boolean flag = WinShareSDKHelper.getFlag();

        if (flag)
            MsgCenter.send(context, MsgType.FINISH_SHARE_ACTIVITY_BY_SUCCESS, true);

        if (hasQaTask) {
            MsgCenter.send(context, MsgType.FINISH_QA_ACTIVITY, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // request code of the login jump started on completion
            case 0:
                // The return value is discarded. onActivityResult runs before onResume, which
                // repeats the login check and submits points if the video had ended.
                checkLoggedIn();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This local shadows the playPosition field. It holds 0 after completion, 1 after a
        // handled completion, or the last position saved by onPause.
        int playPosition = PreferenceStore.getInt(context, contentName);

        // Points are submitted here only for a finished but unhandled video with no playback error
        // and a logged-in user. Example: paused at 42000 ms, onPause stores 42000, so this
        // condition fails and playback seeks to 42000 and starts.
        if (playPosition == 0 &&
                checkLoggedIn() &&
                playedToEnd && playbackOk) {

            handlePlaybackEvent(MsgType.PLAYING_VIDEO_FINISH);

        } else {

            // This branch also starts playback on the first resume after onCreate, since
            // playedToEnd is still false then.
            videoView.seekTo(playPosition);
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // After completion the stored marker, 0 or 1, must not be replaced by a position.
        if (!playedToEnd) {
            playPosition = videoView.getCurrentPosition();
            // A position of 0 is not written, so pausing before playback advances leaves an
            // earlier saved position in place.
            if (playPosition > 0) {
                PreferenceStore.putInt(context, contentName, playPosition);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The view stat spans from startTime in onCreate to now, and it is recorded only when a
        // contentName was given.
        if (null != contentName) {
            long endTime = System.currentTimeMillis();
            StatEvent event = new StatEvent("FC-4210-ViewFile", 1);
            event.setStartTime(startTime);
            event.setEndTime(endTime);
            event.setObjectDesc(contentName);
            WinStatUtils.addViewEvent(this, event);
        }
        // The receiver field is non-null only when onCreate registered it.
        if (submitPointReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(submitPointReceiver);
        }
        if (!restricted) {
            MsgCenter.removeListener(MsgType.SHARE_SUCCESS, shareEventListener);
            MsgCenter.removeListener(MsgType.SHARE_FAILED, shareEventListener);
            MsgCenter.removeListener(
                    MsgType.FINISH_SHARE_ACTIVITY_BY_CANCEL, shareEventListener);
            MsgCenter.removeListener(
                    MsgType.FINISH_QA_ACTIVITY_AFTER_SHARE_SUCCESS, shareEventListener);
            MsgCenter.removeListener(
                    MsgType.SINA_AUTH_NOTICE_MSG, shareEventListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning from a stopped state, unrestricted editions close the QA screen if a QA
        // task was found, otherwise the share screen.
        if (!restricted) {
            if (hasQaTask) {
                MsgCenter.send(context,
                        MsgType.FINISH_QA_ACTIVITY, true);
            } else
                MsgCenter.send(context,
                        MsgType.FINISH_SHARE_ACTIVITY, true);
        }
    }
}
