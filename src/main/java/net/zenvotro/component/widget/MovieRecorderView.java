/*
 * Records a portrait video from the camera into a new temporary mp4 file, showing the preview
 * above a progress bar that counts seconds. The surface callback opens the camera and starts the
 * preview once the surface exists, and frees the camera when the surface goes away. record creates
 * the file, then configures and starts a MediaRecorder on the unlocked camera, then ticks a timer
 * once a second. At the maximum count the timer calls stop, which tears down the timer, the
 * recorder and the camera in that order, and then it informs the listener. After recording,
 * getmVecordFile returns the file and getTimeCount the ticks counted.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A camera preview that records a short video (at most 10 seconds) into a temporary mp4 file,
 * with a progress bar of the recorded seconds.
 */
@SuppressWarnings("deprecation")
public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener {

    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    /**
     * Maximum number of one-second ticks. It is also the progress bar's maximum, so a full bar
     * means the limit is reached.
     */
    private static final int RECORD_MAX_TIME = 10;

    private SurfaceView surfaceView;

    private SurfaceHolder surfaceHolder;

    private ProgressBar progressBar;

    private MediaRecorder mediaRecorder;

    private Camera camera;

    private Timer timer;

    private OnRecordFinishListener onRecordFinishListener;

    /**
     * Ticks since record started; each record call sets it back to 0.
     */
    private int timeCount;

    /**
     * File of the current or last recording. Each record call replaces it with a new temp file,
     * and it keeps its old value if creating one fails.
     */
    private File mVecordFile = null;

    public MovieRecorderView(Context context) {
        this(context, null);
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        surfaceView = new SurfaceView(context);
        // Height 0 with weight 1 gives the preview all the height the progress bar does not take.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(RECORD_MAX_TIME);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    initCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                freeCameraResource();
            }
        });
    }

    /**
     * Opens the default camera, rotates its preview by 90 degrees for portrait, starts the preview
     * and then unlocks the camera so a MediaRecorder can use it. If the camera cannot be opened,
     * camera stays null and the method returns without error.
     */
    private void initCamera() throws IOException {
        // A camera still held is released first so it is not opened twice.
        if (camera != null) {
            freeCameraResource();
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
            return;
        }
        if (camera == null) {
            return;
        }
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
        // Unlock comes last, because initRecord hands the camera to the recorder through
        // setCamera.
        camera.unlock();
    }

    private void freeCameraResource() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            // Locks the camera back after the recorder has used it, before releasing it. Setting
            // it to null afterwards tells record and initCamera that it must be opened again.
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    private void createRecordDir() {
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache dir is used instead.
        File dir = getContext().getExternalCacheDir();
        if (dir == null) {
            dir = getContext().getCacheDir();
        }
        try {
            mVecordFile = File.createTempFile("recording", ".mp4", dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initRecord() throws IOException {
        // MediaRecorder enforces an order. The sources must be set before the output format, and
        // the format before the encoders, size and output file. prepare and start come last.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        if (camera != null) {
            mediaRecorder.setCamera(camera);
        }
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setVideoSize(640, 480);
        // 1024 * 1024 = 1,048,576 bits per second.
        mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
        // Matches the 90-degree preview rotation so players show the file upright.
        mediaRecorder.setOrientationHint(90);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
        mediaRecorder.setOutputFile(mVecordFile.getAbsolutePath());
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    /**
     * Starts recording; the listener hears when the maximum time is reached.
     */
    public void record(final OnRecordFinishListener onRecordFinishListener) {
        this.onRecordFinishListener = onRecordFinishListener;
        createRecordDir();
        try {
            if (camera == null) {
                initCamera();
            }
            initRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first tick comes at once (delay 0) and then every 1000 ms, so the count reaches 10
        // on the tenth tick, about nine seconds after recording starts.
        timeCount = 0;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeCount++;
                progressBar.setProgress(timeCount);
                if (timeCount == RECORD_MAX_TIME) {
                    // stop runs on the timer thread and cancels this same timer, so no later tick
                    // follows. The listener is called only after the recorder and camera are
                    // freed.
                    stop();
                    if (MovieRecorderView.this.onRecordFinishListener != null) {
                        MovieRecorderView.this.onRecordFinishListener.onRecordFinish();
                    }
                }
            }
        }, 0, 1000);
    }

    /** Stops recording and the preview, and frees the camera. */
    public void stop() {
        // The recorder is stopped before it is released, and released before the camera is
        // re-locked and freed.
        stopRecord();
        releaseRecord();
        freeCameraResource();
    }

    private void stopRecord() {
        // The bar is reset and the timer cancelled first, so no tick fires while the recorder
        // shuts down.
        progressBar.setProgress(0);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setPreviewDisplay(null);
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for instance when it is stopped right after starting. The exception is caught so
                // that cleanup continues.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseRecord() {
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set to null even when release threw, so the next record builds a fresh recorder.
        mediaRecorder = null;
    }

    /**
     * Ticks counted in the current or last recording, about one per second.
     */
    public int getTimeCount() {
        return timeCount;
    }

    public File getmVecordFile() {
        return mVecordFile;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        try {
            if (mr != null) {
                // reset returns the recorder to its idle state and drops its configuration.
                mr.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
