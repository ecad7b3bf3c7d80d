/*
 * Plays a downloaded video full screen and then deletes the local copy. onCreate maps the
 * video_path extra to a file of the same name under the app's videos directory and finds the
 * matching download task. Playback starts only once the surface exists. Completion and the back
 * key both delete the file and go back with RESULT_OK, and onDestroy deletes it again after
 * releasing the player.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.wincrm.R;

/**
 * 描述：播放视频
 */
public class SignPlayVideoActivity extends WinStatBaseActivity implements
        SurfaceHolder.Callback {

    private static final String TAG = SignPlayVideoActivity.class
            .getSimpleName();
    private MediaPlayer player;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    private String videoPath;
    private File videoFile;
    private DownloadManager downloadManager;
    private DownloadTask downloadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wincrm_acvt_sign_play_video);
        String mediaPath = getIntent()
                .getStringExtra("video_path");
        String fileName = FileUtil.getFileName(mediaPath);
        // Only the file name of the extra is kept, so a path ending in clip.mp4 plays appRootDir
        // plus videos/clip.mp4.
        videoPath = StoragePaths.appRootDir + "videos/" + fileName;
        videoFile = new File(videoPath);
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        downloadTask = downloadManager.findTask(mediaPath);
        initSurface();
    }

    private void initSurface() {
        surfaceView = (SurfaceView) this.findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        // Playback waits for surfaceCreated, because the player needs a live surface for
        // setDisplay.
        surfaceHolder.addCallback(this);
        surfaceHolder.setFixedSize(320, 220);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        deleteVideoFile(videoFile);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: the file is deleted and the activity jumps back with RESULT_OK
        // instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            deleteVideoFile(videoFile);
            setResult(RESULT_OK);
            NaviEngine.doJumpBack(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 删除指定视频文件
     */
    private void deleteVideoFile(File videoFile) {
        // Calls startTask on the download task with 0 and then deletes the file; a null file only
        // skips the delete.
        downloadManager.startTask(downloadTask, 0);
        if (videoFile != null) {
            videoFile.delete();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player is made each time the surface is created. prepare runs synchronously on the
        // UI thread, and any failure is only logged, leaving the screen blank.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setDisplay(surfaceHolder);
        player.setOnCompletionListener(new CompletionListener());
        try {
            // 设置需要播放的视频
            if (TextUtils.isEmpty(videoPath)) {
                return;
            }
            player.setDataSource(videoPath);
            // 播放
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is stopped if it is playing and then released each time the surface goes
        // away.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
    }

    /**
     * 视频播放完成监听器
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            deleteVideoFile(videoFile);
            setResult(RESULT_OK);
            NaviEngine.doJumpBack(SignPlayVideoActivity.this);
        }

    }

}
