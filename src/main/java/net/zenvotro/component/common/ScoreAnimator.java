/*
 * Shows queued rewards one at a time as dialogs. showScores fills the queue and starts a Timer
 * whose ticks post pollTask to the handler. pollTask acts only while canShow is true and handles
 * only the head item. Type "0" rewards without an icon get digit images with a fade-out after 2
 * seconds; those with an icon are loaded by Universal Image Loader and dismissed after 3 seconds.
 * Other types are skipped. Every path ends in advanceQueue, which drops the head and sets canShow
 * back to true, apart from a cancelled image load, which only resets canShow. The posted tasks
 * hold weak references.
 */
package net.zenvotro.component.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.R;
import net.zenvotro.component.protocol.datamodle.RewardItem;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.util.StringUtils;

public class ScoreAnimator {

    private Activity activity;
    private Handler handler;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Pending rewards; index 0 is the one on screen or the next to show.
     */
    private List<RewardItem> scores;
    /**
     * False while a dialog or an image load is in progress; pollTask does nothing until
     * advanceQueue, or a cancelled load, sets it back.
     */
    private boolean canShow = true;
    /**
     * Maps an icon URL to its info text, which becomes the dialog text when that image fails to
     * load.
     */
    private HashMap<String, String> scoreTexts = new HashMap<String, String>();
    /**
     * Indexed by digit value, with index 10 for the decimal point; the character '7' maps to '7' -
     * '0' = 7.
     */
    private int[] numberImages = {
            R.drawable.component_img_number_zero,
            R.drawable.component_img_number_one,
            R.drawable.component_img_number_two,
            R.drawable.component_img_number_three,
            R.drawable.component_img_number_four,
            R.drawable.component_img_number_five,
            R.drawable.component_img_number_six,
            R.drawable.component_img_number_seven,
            R.drawable.component_img_number_eight,
            R.drawable.component_img_number_nine,
            R.drawable.component_img_number_point
    };

    public ScoreAnimator(Activity activity, Handler handler) {

        this.activity = activity;
        this.handler = handler;
        scores = new ArrayList<RewardItem>();
    }


    /**
     * Callbacks for a reward that has an icon. The head item stays queued until the posted dismiss
     * task advances it.
     */
    com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // init dialog text view
            TextView showText = new TextView(activity);
            // Falls back to the reward's info text, keyed by the same URI pollTask stored it
            // under.
            showText.setText(scoreTexts.get(imageUri));

            // config dialog
            DialogFactory.NoButtonOptions options = new DialogFactory.NoButtonOptions();
            options.contentView = showText;
            options.windowType = 2003; //WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            BaseDialog dialog = DialogFactory.createNoButtonDialog(AppContext.getContext(), options, R.drawable.component_bg_scoreanimation);

            // Already false since the load began; polling stays paused until the dismiss task
            // runs.
            canShow = false;

            DismissDialogTask task = new DismissDialogTask(ScoreAnimator.this, dialog);
            // After 3 seconds the dialog closes and the queue advances, unless the animator or the
            // dialog has been collected.
            handler.postDelayed(task, 3000);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // init dialog image view
            ImageView showImage = new ImageView(AppContext.getContext());
            showImage.setImageBitmap(loadedImage);

            // config dialog
            DialogFactory.NoButtonOptions options = new DialogFactory.NoButtonOptions();
            options.contentView = showImage;
            options.windowType = 2003; //WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            BaseDialog dialog = DialogFactory.createNoButtonDialog(AppContext.getContext(), options, R.drawable.component_bg_scoreanimation);

            canShow = false;

            // init animation
            Animation alphaAnimation = AnimationUtils.loadAnimation(
                    AppContext.getContext(),
                    R.anim.component_alpha_score_in);

            // start animation
            showImage.startAnimation(alphaAnimation);
            DismissDialogTask task = new DismissDialogTask(ScoreAnimator.this, dialog);
            handler.postDelayed(task, 3000);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // Nothing is shown and the head is not removed, so the next tick loads the same item
            // again.
            canShow = true;
        }
    };

    /**
     * Runs on the handler's thread once per timer tick.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Only the head item is handled. It leaves the queue only through advanceQueue, after
            // its dialog closes or at once if its type is not shown.
            if (canShow) {
                if (scores.size() > 0) {
                    RewardItem item = scores.get(0);
                    // Only type "0" is displayed; any other type is dropped at once through
                    // advanceQueue.
                    if ("0".equals(item.getType())) {
                        // Stored even when the icon is empty; the text is read back only by the
                        // image-failure callback.
                        scoreTexts.put(item.getIcon(), item.getInfo());
                        if (TextUtils.isEmpty(item.getIcon())) {
                            View contentView = LayoutInflater.from(activity).inflate(R.layout.component_anim_angel_layout, null);
                            LinearLayout scoreLayout = (LinearLayout) contentView.findViewById(R.id.score_value);

                            // Each character of decReward becomes one image, so "12.5" gives one,
                            // two, point, five; the string is expected to hold only digits and
                            // '.'.
                            List<Character> sc = StringUtils.toCharList(item.getDecReward());
                            for (int i = 0; i < sc.size(); i++) {
                                ImageView numberView = new ImageView(activity);
                                if (sc.get(i) == '.') {
                                    numberView.setImageResource(numberImages[10]);
                                } else {
                                    numberView.setImageResource(numberImages[sc.get(i) - '0']);
                                }
                                scoreLayout.addView(numberView);
                            }

                            //config dialog
                            DialogFactory.NoButtonOptions options = new DialogFactory.NoButtonOptions();
                            options.contentView = contentView;
                            options.windowType = 2003;
                            BaseDialog dialog = DialogFactory.createNoButtonDialog(AppContext.getContext(), options, R.drawable.component_bg_scoreanimation);

                            // Set before the animations start so the next tick does not open a
                            // second dialog.
                            canShow = false;
                            contentView.startAnimation(
                                    AnimationUtils.loadAnimation(
                                            AppContext.getContext(),
                                            R.anim.component_alpha_score_in));

                            ImageView image = (ImageView) contentView.findViewById(R.id.img_one);
                            image.setImageResource(R.drawable.component_bg_lorealba_score_frame_animation);
                            AnimationDrawable anim = (AnimationDrawable) image.getDrawable();
                            anim.start();

                            // After 2 seconds FadeOutTask plays the fade-out; its end listener
                            // dismisses the dialog and advances the queue.
                            FadeOutTask task = new FadeOutTask(contentView, dialog, ScoreAnimator.this);
                            handler.postDelayed(task, 2000);
                        } else {
                            // Blocks polling before the asynchronous load, because its callbacks
                            // may arrive after later ticks.
                            canShow = false;
                            ImageLoader.getInstance().loadImage(item.getIcon(), imageLoadListener);
                        }
                    } else {
                        advanceQueue();
                    }
                } else {
                    // Empty queue: the timer stops, and showScores starts a new one.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        }
    };

    /**
     * Drops the shown head and reopens polling; on an empty queue it only resets canShow.
     */
    private void advanceQueue() {
        if (scores.size() > 0) {
            scores.remove(0);
        }

        canShow = true;
    }

    /**
     * Stops the timer and removes all of the handler's pending callbacks and messages, including
     * any dismiss or fade task still waiting.
     */
    public void clearCallbacks() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Null or empty input is ignored and leaves any running queue alone. Otherwise the queue is
     * replaced, except a head whose dialog is still up (canShow false): it stays, so its pending
     * dismissal removes it and not the new first reward. The old timer is cancelled, so only one
     * timer posts pollTask.
     */
    public void showScores(List<RewardItem> rewards) {
        if (rewards == null || rewards.size() == 0) {
            return;
        }

        // With queue [A, B] and A on screen, subList(1, 2) clears only B, leaving [A] before the
        // new rewards are appended.
        scores.subList(canShow ? 0 : 1, scores.size()).clear();
        scores.addAll(rewards);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(pollTask);
            }
        };

        // The first tick fires at once, then every second; each tick only posts pollTask, so the
        // queue is touched on the handler's thread, not the Timer thread.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Dismisses one dialog and advances the queue; if either referent has been collected it does
     * neither.
     */
    static class DismissDialogTask implements Runnable {

        private WeakReference<ScoreAnimator> scoreRef;
        private WeakReference<Dialog> dialogRef;

        public DismissDialogTask(
                ScoreAnimator animator,
                Dialog dialog) {
            scoreRef = new WeakReference<ScoreAnimator>(animator);
            dialogRef = new WeakReference<Dialog>(dialog);
        }

        @Override
        public void run() {
            ScoreAnimator scoreAnimator = scoreRef.get();
            Dialog dialog = dialogRef.get();

            if (scoreAnimator != null && dialog != null) {
                dialog.dismiss();
                scoreAnimator.advanceQueue();
            }
        }
    }

    /**
     * Starts the fade-out on the content view, and dismissal waits for the animation's end. If any
     * reference is gone nothing happens and the queue is not advanced.
     */
    class FadeOutTask implements Runnable {

        private WeakReference<View> viewRef;
        private WeakReference<Dialog> dialogRef;
        private WeakReference<ScoreAnimator> scoreRef;

        public FadeOutTask(
                View contentView,
                Dialog dialog,
                ScoreAnimator animator) {
            viewRef = new WeakReference<View>(contentView);
            dialogRef = new WeakReference<Dialog>(dialog);
            scoreRef = new WeakReference<ScoreAnimator>(animator);
        }

        @Override
        public void run() {
            View fadeOutView = viewRef.get();
            Dialog dialog = dialogRef.get();
            ScoreAnimator animator = scoreRef.get();

            if (fadeOutView != null && dialog != null && animator != null) {
                Animation fadeOutAnim = AnimationUtils.loadAnimation(
                        AppContext.getContext(),
                        R.anim.component_alpha_score_out);
                // Passes the same weak references on, so the listener holds neither the dialog nor
                // the animator strongly.
                fadeOutAnim.setAnimationListener(new DismissAnimationListener(dialogRef, scoreRef));

                fadeOutView.startAnimation(fadeOutAnim);
            }
        }
    }

    /**
     * Only onAnimationEnd acts: it dismisses and advances, as DismissDialogTask does.
     */
    static class DismissAnimationListener implements Animation.AnimationListener {

        private WeakReference<Dialog> dialogRef;
        private WeakReference<ScoreAnimator> scoreRef;

        public DismissAnimationListener(
                WeakReference<Dialog> dialogRef,
                WeakReference<ScoreAnimator> scoreRef) {
            this.dialogRef = dialogRef;
            this.scoreRef = scoreRef;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Dialog dialog = dialogRef.get();
            ScoreAnimator scoreAnimator = scoreRef.get();

            if (dialog != null && scoreAnimator != null) {
                dialog.dismiss();
                scoreAnimator.advanceQueue();
            }
        }
    }
}
