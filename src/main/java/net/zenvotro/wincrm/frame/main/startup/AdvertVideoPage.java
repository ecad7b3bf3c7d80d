/*
 * Plays one advert video full screen, with a MediaPlayer drawing into a SurfaceView, and then
 * calls start3 on the hosting activity. setData gives the advert before onCreate. onCreate
 * resolves the file through AdvertManager or, failing that, copies the bundled admp4 asset into
 * the advert folder via getFallbackVideoPath. Playback waits for surfaceCreated, and completion, a
 * tap on an advert with a tree code, or a playback error each lead to finishPage. onPause stops
 * and releases the player.
 */
package net.zenvotro.wincrm.frame.main.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.IOException;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.protocol.datamodle.AdvertInfo;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.AdvertManager;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;

public class AdvertVideoPage implements LifecycleCallback {

    private static final String TAG = AdvertVideoPage.class.getSimpleName();

    private Activity activity;
    private View rootView;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    /**
     * The advert given by setData; when it is null, onCreate uses the bundled video.
     */
    private AdvertInfo advert;

    private String videoPath;

    @Override
    public void onCreate(Activity activity, Bundle arg1) {
        Logger.timeTraceInMain();

        try {

            this.activity = activity;
            this.rootView = LayoutInflater.from(this.activity).inflate(R.layout.wincrm_acvt_cmmn_advert_mp4_layout, null);

            File adFile;
            // The assignment inside the condition runs the file lookup only for a non-null advert.
            if (this.advert != null && (adFile = AdvertManager.getInstance().getAdFile(this.advert)) != null
                            && adFile.exists()
                            && adFile.isFile()) {
                this.videoPath = adFile.getAbsolutePath();
            } else {
                // Also taken when the advert file does not exist or is not a regular file.
                this.videoPath = this.getFallbackVideoPath();
            }
            // With no video path at all the activity is closed with finish() rather than start3.
            if (TextUtils.isEmpty(this.videoPath)) {
                this.activity.finish();
                return;
            }

            // A size that is not positive skips the player setup and ends the page through
            // finishPage.
            if (ApkInfoUtils.getFileSize(this.activity, this.videoPath) > 0) {
                this.surfaceView = (SurfaceView)rootView.findViewById(R.id.surfaceview);
                this.mediaPlayer = new MediaPlayer();

                this.surfaceView.getHolder().setKeepScreenOn(true);
                // Playback starts from surfaceCreated because setDisplay needs a holder with a
                // live surface.
                this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceDestroyed(SurfaceHolder arg0) {
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder arg0) {
                        try {
                            AdvertVideoPage.this.playVideo(AdvertVideoPage.this.videoPath);
                        } catch (IOException e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                            try {
                                // Retries with the first bundled asset name under the advert
                                // folder, where getFallbackVideoPath copies it; a second
                                // IOException ends the page.
                                AdvertVideoPage.this.playVideo(AdvertManager.getInstance().getAdDir() + AdvertVideoPage.this.activity.getResources().getAssets().list("admp4")[0]);
                            } catch (IOException e1) {
                                AdvertVideoPage.this.finishPage();
                                Logger.timeTraceArgs(TAG, e1.getMessage());
                            }
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
                    }
                });

                this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AdvertVideoPage.this.finishPage();
                    }
                });
            } else {
                this.finishPage();
            }
        } finally {
            Logger.timeTraceInMain();
        }
    }

    /**
     * Resets the player first so it can take a new source, which includes the retry after an
     * IOException. The calls follow MediaPlayer's required order: data source, display,
     * synchronous prepare, then start. IOException is passed up to the caller for the fallback
     * retry, while argument, security and state errors end the page here.
     */
    private void playVideo(String videoPath) throws IOException {

        try {
            this.mediaPlayer.reset();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setDataSource(videoPath);

            this.mediaPlayer.setDisplay(this.surfaceView.getHolder());
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
            this.mediaPlayer.seekTo(0);

            // Set only after playback has started. A tap ends the page only for an advert with a
            // tree code, which is stored in FeedbackMessages.lastCode first.
            this.surfaceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (AdvertVideoPage.this.advert != null && !TextUtils.isEmpty(AdvertVideoPage.this.advert.getAdvertTreeCode())) {
                        FeedbackMessages.lastCode = AdvertVideoPage.this.advert.getAdvertTreeCode();

                        Logger.timeTraceInMain();

                        AdvertVideoPage.this.finishPage();
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            this.finishPage();
        } catch (SecurityException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            this.finishPage();
        } catch (IllegalStateException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            this.finishPage();
        }
    }

    /**
     * Expects an AdvertInfo as the first argument, set before onCreate.
     */
    public void setData(Object... arg0) {
        this.advert = (AdvertInfo)arg0[0];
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
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            // Release frees the player's resources; stop is called first only while it is playing.
            this.mediaPlayer.release();
        }
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
    }

    @Override
    public void onRefresh() {

    }

    /**
     * True when the admp4 assets folder lists at least one file; a listing error counts as none.
     */
    public static boolean hasBundledVideo(Context context) {
        try {
            String[] videos = context.getResources().getAssets().list("admp4");
            return (videos != null && videos.length > 0);
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        }
    }

    private void finishPage() {
        ((ActivityStarter)(AdvertVideoPage.this.activity)).start3(null);
    }

    /**
     * Copies the bundled advert video from the assets into the advert folder if it is not there yet.
     */
    private String getFallbackVideoPath() {

        String advertDir = AdvertManager.getInstance().getAdDir();
        String videoPath = null;

        try {
            String[] assetsFiles = this.activity.getResources().getAssets().list("admp4");

            String assetsPathBase = "assets://admp4";
            String assetsPath = assetsPathBase + File.separator + assetsFiles[0];

            // The asset name is appended directly to advertDir, so getAdDir's value must end with
            // a separator for the copy to land inside that folder.
            videoPath = advertDir + assetsFiles[0];

            File videoFile = new File(videoPath);
            // A path that already exists is reused without copying; otherwise the folder is
            // created and the asset copied.
            if (videoFile == null || !videoFile.exists()) {

                if (videoFile.isDirectory()) {
                    videoFile.delete();
                }

                // A failed folder creation or a copy result of 0 makes the method return null, and
                // onCreate turns that into finish().
                if (!ApkInfoUtils.ensureDirExists(advertDir)
                        || 0 == ApkInfoUtils.copyAssetFile(this.activity, assetsPath, videoPath)) {
                    videoPath = null;
                }
            }

        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            videoPath = null;
        }

        return videoPath;
    }
}
