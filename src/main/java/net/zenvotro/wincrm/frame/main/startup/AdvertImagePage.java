/*
 * Shows a list of image adverts one after another, each for its own duration, and calls start3 on
 * the hosting activity when the list runs out or the user leaves by a click. setData supplies the
 * list before onCreate, and onCreate builds the views and starts at index 0. showNextAd decodes
 * the advert file, puts it on screen, schedules an AdvertAdvanceTask on the main-looper handler
 * and starts a Timer-driven countdown label. Each advance increments adIndex under lock and calls
 * showNextAd again. onPause recycles the bitmap and drops pending handler callbacks.
 */
package net.zenvotro.wincrm.frame.main.startup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.protocol.datamodle.AdvertInfo;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.AdvertManager;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;

public class AdvertImagePage implements LifecycleCallback {

    private static final String TAG = AdvertImagePage.class.getSimpleName();

    private View rootView;
    private Activity activity;
    private Handler handler;
    private Bitmap bitmap;
    /**
     * Index into adverts of the advert on screen; after showNextAd returns false it equals
     * adverts.size().
     */
    private int adIndex;
    private TextView countdownView;
    private View jumpView;
    private TextView jumpExplainView;

    /**
     * Seconds left as shown on countdownView; set by startCountdown and decremented on the UI
     * thread.
     */
    private int countdown;
    private Timer timer;
    TimerTask countdownTask;

    private ArrayList<AdvertInfo> adverts;

    /**
     * One AdvertAdvanceTask instance, always posted as the same object, so removeCallbacks can
     * cancel a pending advance.
     */
    private Runnable nextAdRunnable;

    /**
     * Guards adIndex advances and the start3 calls made by the advance task, finishAdvert
     * and onCreate.
     */
    private Object lock = new Object();

    private ImageView imageView;

    /**
     * Moves on to the next advert, or leaves the advert page when none is left.
     */
    private static class AdvertAdvanceTask implements Runnable {

        /**
         * Held weakly so a pending post on the main looper does not keep the page alive; once the
         * page has been collected the task does nothing.
         */
        private WeakReference<AdvertImagePage> pageRef;

        public AdvertAdvanceTask(AdvertImagePage page) {
            this.pageRef = new WeakReference<AdvertImagePage>(page);
        }

        @Override
        public void run() {
            Logger.timeTraceInMain();

            AdvertImagePage page = this.pageRef.get();
            if (page != null) {
                synchronized (page.lock) {
                    // Moves past the advert on screen; showNextAd then searches forward from there
                    // and skips any advert it cannot show.
                    page.adIndex++;
                    if (!page.showNextAd()){
                        ((ActivityStarter)(page.activity)).start3(null);
                        return;
                    }
                }

                Logger.timeTraceInMain();
            }
        }
    }

    /**
     * Cancels any earlier timer first so only one countdown runs. Ticks begin after 800 ms and
     * repeat every 1000 ms, and each tick runs on the UI thread: it shows the value and then
     * decrements it. For a duration of 3 the label reads 3, 2, 1 and 0 at about 0.8, 1.8, 2.8 and
     * 3.8 s, and the timer is cancelled once countdown drops to -1.
     */
    private void startCountdown(int duration) {
        countdown = duration;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        countdownTask = new TimerTask() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        countdownView.setText(countdown + activity.getString(R.string.wincrm_jump));
                        countdown--;
                        if (countdown < 0) {
                            timer.cancel();
                        }
                    }
                });
            }
        };
        timer.schedule(countdownTask, 800, 1000);
    }

    /**
     * Walks forward from adIndex until it finds an advert it can show. An advert is skipped when
     * its file is missing, decoding throws, the decoded bitmap is null or its duration is zero or
     * negative. On success adIndex stays on that advert and the method returns true; when the list
     * is exhausted it returns false. The name label is set for every advert tried, so it ends on
     * the last one looked at.
     */
    private boolean showNextAd() {
        while (adIndex < adverts.size()) {
            AdvertInfo ad = adverts.get(adIndex);
            jumpExplainView.setText(ad.getAdvertName());
            File adFile = AdvertManager.getInstance().getAdFile(ad);
            if (adFile != null && adFile.isFile()) {
                try {
                    // The previous advert's bitmap is recycled before the next decode replaces it.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    // Decodes synchronously on the calling thread, sized by the screen width.
                    bitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(adFile).toString(),
                                                                new ImageSize(ScreenUtils.getScreenWidth(activity), 0));

                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    adIndex++;
                    continue;
                }
                int duration = ad.getAdvertDuration();
                if (duration > 0 && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // Removing first keeps exactly one advance pending; duration is in seconds, so
                    // a duration of 5 schedules the advance 5000 ms later.
                    handler.removeCallbacks(nextAdRunnable);
                    handler.postDelayed(nextAdRunnable, duration * 1000);
                    startCountdown(duration);
                    return true;
                }
            }

            adIndex++;
        }

        return false;
    }


    @Override
    public void onCreate(Activity activity, Bundle arg1) {
        Logger.timeTraceInMain();

        this.activity = activity;
        this.rootView = LayoutInflater.from(this.activity).inflate(
                R.layout.wincrm_acvt_cmmn_advert_img_layout, null);
        // Bound to the main looper, so the advance task and the skip posts run on the UI thread
        // that owns the views.
        this.handler = new Handler(Looper.getMainLooper());
        this.nextAdRunnable = new AdvertAdvanceTask(this);

        imageView = (ImageView) this.rootView.findViewById(R.id.advert_img);
        imageView.setVisibility(View.VISIBLE);
        this.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Logger.timeTraceInMain();

                // On countdown channels a tap on the image is ignored; the user leaves through the
                // countdown or jump views instead.
                if (!ChannelChecks.isCountdownChannel()) {
                    AdvertImagePage.this.finishAdvert();
                }
            }
        });

        this.countdownView = (TextView) this.rootView.findViewById(R.id.countdown);
        this.jumpView = this.rootView.findViewById(R.id.ad_jump);
        this.jumpExplainView = (TextView) this.rootView.findViewById(R.id.jump_explain);
        if (ChannelChecks.isCountdownChannel()) {
            this.countdownView.setVisibility(View.VISIBLE);
            this.countdownView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Skips the current advert at once: the timed advance is dropped and the same
                    // task is posted to run next.
                    AdvertImagePage.this.handler.removeCallbacks(nextAdRunnable);
                    handler.post(nextAdRunnable);
                }
            });

            // The jump link is shown only when the first advert has a tree code. Without adverts,
            // or with an empty list, it stays hidden.
            if (this.adverts == null || this.adIndex >= this.adverts.size()
                    || TextUtils.isEmpty(this.adverts.get(this.adIndex).getAdvertTreeCode())){
                this.jumpView.setVisibility(View.GONE);
            } else {
                this.jumpView.setVisibility(View.VISIBLE);
            }
            this.jumpView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AdvertImagePage.this.finishAdvert();
                }
            });
        }

        Logger.timeTraceInMain();

        if (this.adverts == null) {
            ((ActivityStarter)(AdvertImagePage.this.activity)).start3(null);
        } else {
            showNextAd();

            adIndex = 0;
            // Starts from the first advert; if none can be shown, start3 is called straight away.
            if (!showNextAd()) {
                synchronized (lock) {
                    ((ActivityStarter)(AdvertImagePage.this.activity)).start3(null);
                }
            } else {
                Logger.timeTraceInMain();
            }
        }
    }

    /**
     * Expects an ArrayList of AdvertInfo as the first argument and must be called before onCreate,
     * which reads adverts; a null list sends onCreate straight to start3.
     */
    public void setData(Object... arg0) {
        this.adverts = (ArrayList<AdvertInfo>)(arg0[0]);
    }

    @Override
    public boolean needsLogin() {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getContentView() {
        return this.rootView;
    }

    @Override
    public void onPause() {
        Logger.timeTraceInMain();

        if (bitmap != null && !bitmap.isRecycled()){
            // The view is cleared before recycling so it never draws a recycled bitmap.
            imageView.setImageBitmap(null);
            bitmap.recycle();
        }

        if (this.handler != null) {
            // Drops the pending advance and any queued skip, so no advert change runs after the
            // page pauses.
            this.handler.removeCallbacksAndMessages(null);
        }

        Logger.timeTraceInMain();
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Stores the current advert's tree code in FeedbackMessages.lastCode when it has one, then
     * calls start3. adIndex must point at an entry of adverts here.
     */
    private void finishAdvert() {
        if (!TextUtils.isEmpty(this.adverts.get(this.adIndex).getAdvertTreeCode())) {
            FeedbackMessages.lastCode = this.adverts.get(this.adIndex).getAdvertTreeCode();
            Logger.timeTraceInMain();
        }

        synchronized (lock) {
            // Removing the timed advance keeps it from showing another advert or calling start3
            // again afterwards.
            this.handler.removeCallbacks(this.nextAdRunnable);
            ((ActivityStarter)(AdvertImagePage.this.activity)).start3(null);
        }
    }
}
