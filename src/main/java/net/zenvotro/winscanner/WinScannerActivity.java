/*
 * Full-screen barcode scanning activity. onCreate reads the requested formats and options from the
 * intent extras and configures a MultiFormatReader, whose point callback feeds the viewfinder. A
 * ScanEventDispatcher expects "light", "resume" and "surface" signals, and its onReady listener
 * opens the camera. Each preview frame is decoded in a background task. A failed attempt requests
 * the next frame, while an accepted match goes to handleResult, which broadcasts
 * "net.zenvotro.scan.result" and can finish with RESULT_OK. A one-shot light sensor reading sets
 * lowLight before the camera opens. onPause resets the dispatcher and releases the camera, and
 * onResume signals again.
 */
package net.zenvotro.winscanner;

import net.zenvotro.winbase.ScannerConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winscanner.old.CameraManager;
import net.zenvotro.winscanner.old.ResultPointRecorder;

public final class WinScannerActivity extends Activity implements SurfaceHolder.Callback {

    static final String TAG = WinScannerActivity.class.getSimpleName();

    CameraManager cameraManager;
    MultiFormatReader barcodeReader;
    private SurfaceView surfaceView;
    private net.zenvotro.winscanner.ViewfinderView viewfinderView;
    private TextView flashButton;
    /**
     * Overridden by the "scan.finishOnSuccess" extra. When false, the activity stays open after a
     * result.
     */
    private boolean finishOnSuccess = true;
    /**
     * Set by the first light sensor reading. It is passed to openDriver in the same argument
     * position as the flash state chosen by the flash button.
     */
    private boolean lowLight = false;
    /**
     * Written by the surface callbacks and read in onResume, which signals "surface" again when
     * the surface outlived a pause.
     */
    private volatile boolean surfaceReady = false;
    /**
     * Ensures that only the first accepted decode after an open or resume is handled. It is
     * cleared again by openCamera and resumeScanning.
     */
    private volatile boolean resultHandled = false;
    /**
     * Filled from the "SCAN_FORMATS" extra. An empty set means any decoded format is accepted.
     */
    Set<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
    private Context appContext;
    private ScanEventDispatcher stateDispatcher;
    private boolean resumed = false;
    private boolean scanEnabled = true;


    /**
     * Each frame is decoded in a background task. onPostExecute either handles the result or, only
     * if the camera is still open, requests the next frame. After a match no further frame is
     * requested, so the loop stops until resumeScanning.
     */
    private CameraManager.CameraPreviewCallback previewCallback = new CameraManager.CameraPreviewCallback() {
        // Flipped on each frame only when a format from ScannerConfig.ALTERNATE_BINARIZER_FORMATS is
        // requested, so successive frames alternate between the two wrappers built below.
        boolean alternateFrame = true;
        @Override
        public void onPreviewFrame(final int width, final int height, final byte[] data) {            
            ThreadUtils.runAsync(new ThreadUtils.TaskCallback() {
                // These fields carry the outcome from doInBackground to onPostExecute within one
                // task.
                private boolean hasResult = false;
                private  String resultText;
                private  byte[] resultBytes;
                
                @Override
                public void onPostExecute() {
                    if (hasResult) {
                        handleResult(resultText, resultBytes);
                    } else if ((cameraManager != null) && (cameraManager.isOpen())) {
                        cameraManager.requestPreviewFrame(); // request the next frame
                    }
                }

                @Override
                public void doInBackground() {
                    Logger.timeTraceInMain();
                    // A null source skips decoding, so rawResult stays null and the next frame is
                    // requested.
                    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
                    Result rawResult = null;

                    if (source != null) {
                        Logger.timeTraceInMain();
                        boolean contains = false;
                        for (BarcodeFormat qrcodeFmt : ScannerConfig.ALTERNATE_BINARIZER_FORMATS) {
                            if (decodeFormats.contains(qrcodeFmt)) {
                                Logger.timeTraceInMain();
                            	contains = true;
                                break;
                            }
                        }

                        Logger.timeTraceInMain();
                        BinaryBitmap bitmap;
                        if (contains) {
                            // For example, with a listed format requested, frame 1 uses
                            // HybridBinarizer, frame 2 uses GlobalHistogramBinarizer and frame 3
                            // uses HybridBinarizer again.
                            bitmap = (alternateFrame)
                                    ? new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source))
                                    : new BinaryBitmap(new GlobalHistogramBinarizer(source));
                            alternateFrame = !alternateFrame; //alternate the binarizer between frames
                        } else {
                            bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
                        }

                        try {
                            Logger.timeTraceInMain();
                            // The hints set in onCreate apply here. Only a ReaderException,
                            // meaning nothing was found, is caught and logged. The finally block
                            // resets the reader after both success and failure.
                            rawResult = barcodeReader.decodeWithState(bitmap);
                        } catch (ReaderException e) {
                            // continue to scan
                            Logger.timeTraceInMain();
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        } finally {
                            barcodeReader.reset();
                        }
                    }
                    
                    Logger.timeTraceInMain();
                    // check format
                    boolean allowRequested = decodeFormats.size() == 0;
                    Logger.timeTraceInMain();

                    hasResult = false;

                    // decode success
                    if (rawResult != null) {
                        Logger.timeTraceInMain();
                        BarcodeFormat format = rawResult.getBarcodeFormat();
                        
                        for (BarcodeFormat fmt : decodeFormats) {
                            if (fmt.equals(format)) {
                                Logger.timeTraceInMain();
                                allowRequested = true;
                            }
                        }
                        
                        if (allowRequested) {
                            Logger.timeTraceInMain();
                            resultText = rawResult.getText();
                            
                            // A thumbnail of the luminance source is built with a stride equal to
                            // its width, compressed to JPEG at quality 50, and sent as the
                            // "bitmap" extra.
                            Bitmap barcodeBitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, source.getThumbnailWidth(), source.getThumbnailWidth(),
                            source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();  
                            barcodeBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                            resultBytes = bos.toByteArray();
                            hasResult = true;
                            Logger.timeTraceInMain();
                        }
                    }
                }
            });
        }
    };


    private boolean scanning = false;
    

    /**
     * Acts on the first reading only and unregisters itself; any later callbacks just unregister
     * again.
     */
    private class LightSensorListener implements SensorEventListener {

        private boolean sensorHandled = false;

        public void resetSensorHandled() {
            this.sensorHandled = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent e) {
            if (this.sensorHandled) {
                unregisterLightSensor();
                return;
            }
            this.sensorHandled = true;
            unregisterLightSensor();
            if (!isFlashOn()) {
                // Only a reading strictly between 1 and 20 counts as dim. For example, 10 sets
                // lowLight to true, while 0.5 or 25 set it to false.
                if (e.values[0] < 20.0f && e.values[0] > 1.0f) {
                    WinScannerActivity.this.lowLight = true;
                } else {
                    WinScannerActivity.this.lowLight = false;
                }
                // When the flash is already on, this listener sends no signal, and the delayed
                // check posted by registerLightSensor provides "light" instead.
                stateDispatcher.signal("light");
            }
        }

    }

    private BroadcastReceiver autoFocusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Responds to the local broadcast action "auto focus failed" registered in onCreate.
            ToastHelper.showMessage(appContext, R.string.winscanner_camera_autofocus_failed);
        }
    };

    private View.OnClickListener flashClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If flash is unsupported, the button stays disabled after the toast. The argument
            // !isFlashOn() is evaluated before restartCamera releases the camera, so it reflects
            // the flash state while the camera was open.
            flashButton.setEnabled(false);
            if ((cameraManager == null) || cameraManager.isFlashSupported()) { //not initialized
                restartCamera(!isFlashOn());
                flashButton.setEnabled(true);
            } else {
                ToastHelper.showMessage(WinScannerActivity.this, R.string.winscanner_flash_mode_not_support);
            }
        }
    };

    private LightSensorListener lightSensorListener = new LightSensorListener();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        appContext = this;

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature has to come before setContentView, otherwise the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.winscanner_capture);

        Bundle extras = getIntent().getExtras();

        // Without extras, none of the views, the reader, the camera or the dispatcher are set up,
        // and onResume returns early because stateDispatcher is null.
        if (extras != null) {
            String tip = extras.getString("scan.tip");
            @SuppressWarnings("unchecked")
            ArrayList<String> formats = (ArrayList<String>) extras.getSerializable("SCAN_FORMATS");
            this.finishOnSuccess = extras.getBoolean("scan.finishOnSuccess", true);
 
            if (formats != null) {
                for (String format : formats) {
                    try {
                        // Names are matched to enum constants. For example, "EAN_13" is added,
                        // while an unknown name throws IllegalArgumentException and is logged and
                        // skipped.
                        decodeFormats.add(BarcodeFormat.valueOf(format));
                    } catch (IllegalArgumentException iae) {
                        Logger.timeTraceArgs(TAG, iae.getMessage());
                    }
                }
            }

            if (tip == null) {
                tip = "";
            }
            
            // The variable holds the negation of the extra, so true hides the button. For example,
            // an extra of false gives true, which leads to GONE.
            boolean lightButtonShow = !extras.getBoolean("scan.lightbutton.show", true);

            findViewById(R.id.lightBtn).setVisibility(lightButtonShow ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.scanTip)).setText(tip + "");

            viewfinderView = (net.zenvotro.winscanner.ViewfinderView) findViewById(R.id.viewfinder_view);
            surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            flashButton = (TextView) findViewById(R.id.lightBtn);
            flashButton.setOnClickListener(flashClickListener);

            stateDispatcher = new ScanEventDispatcher();
            // The listener below opens the camera through reopenCamera once the dispatcher reports
            // ready.
            stateDispatcher.expect("light", "resume", "surface");
            stateDispatcher.setListener(new ScanEventDispatcher.ScanListener() {

                @Override
                public void onReady(ScanEventDispatcher handler) {
                    reopenCamera();
                }
            });

            barcodeReader = new MultiFormatReader();
            ResultPointRecorder callback = new ResultPointRecorder(viewfinderView);

            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            List<BarcodeFormat> allowedFormats = new ArrayList<BarcodeFormat>();
            if (decodeFormats.size() > 0) {
                allowedFormats.addAll(decodeFormats);
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, allowedFormats);
            // The recorder wraps viewfinderView, so candidate points found by the reader end up as
            // dots on the overlay.
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
            barcodeReader.setHints(hints);

            cameraManager = new CameraManager(this);
            // The camera manager also serves as the viewfinder's ScanFrameProvider, so the overlay
            // starts drawing from here.
            viewfinderView.setCameraManager(cameraManager);

            // The camera is not open yet, so this shows the label and icon for switching the light
            // on.
            updateFlashButton();

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            // init the title bar
            this.initTitleBar();
            
            LocalBroadcastManager.getInstance(this).registerReceiver(autoFocusReceiver, new IntentFilter("auto focus failed"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(autoFocusReceiver);
    }

    private void initTitleBar() {
        ViewGroup titleBar = (ViewGroup)this.findViewById(R.id.titleBar);
        TextView btnTitleRight = (TextView) titleBar.findViewById(R.id.back);
        btnTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        TextView title = (TextView)titleBar.findViewById(R.id.title);
        title.setText(getString(R.string.winscanner_scan));
        // hide bottom line
        ((ImageView) titleBar.findViewById(R.id.bottom_line)).setVisibility(View.GONE);
    }
    
    private void stopScanning() {
        // Clearing scanning ends the scan-line animation loop. The camera stays open, and no new
        // frame is requested on the result path.
        Logger.debugObjects("", "stopScanning");
        scanning = false;
        clearLineAnimation();
    }

    private void updateFlashButton() {
        if (isFlashOn()) {
            flashButton.setText("关闭灯光");
            Drawable closeFlash = getResources().getDrawable(R.drawable.winscanner_flash_icon_off);
            closeFlash.setBounds(0, 0, closeFlash.getIntrinsicWidth(), closeFlash.getIntrinsicHeight());
            flashButton.setCompoundDrawables(null, closeFlash, null, null);
        } else {
            flashButton.setText("打开灯光");
            Drawable openFlash = getResources().getDrawable(R.drawable.winscanner_flash_icon_on);
            openFlash.setBounds(0, 0, openFlash.getIntrinsicWidth(), openFlash.getIntrinsicHeight());
            flashButton.setCompoundDrawables(null, openFlash, null, null);
        }
    }

    private void registerLightSensor() {
        SensorManager mSensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            lightSensorListener.resetSensorHandled();
            mSensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // The check posted 400 ms later signals "light" even if no reading arrives, so the
            // camera still opens. If that signal completes the set first, the camera opens with
            // whatever lowLight holds at that moment.
            DelayedLightCheck delayedLightCheck = new DelayedLightCheck(this);
            ThreadUtils.getMainHandler().postDelayed(delayedLightCheck, 400L);
        } else {
            System.out.println("没有光传感器");
            // Without a light sensor, lowLight keeps its value and "light" is signalled at once.
            stateDispatcher.signal("light");
        }
    }

    static class DelayedLightCheck implements Runnable {
        /**
         * The weak reference lets the posted runnable skip its work when the activity has already
         * been collected.
         */
        private WeakReference<WinScannerActivity> activityRef;

        public DelayedLightCheck(WinScannerActivity activity) {
            activityRef = new WeakReference<WinScannerActivity>(activity);
        }

        @Override
        public void run() {
            WinScannerActivity activity = activityRef.get();
            if (activity != null) {
                activity.stateDispatcher.signal("light");
            }
        }
    }
    
    void handleResult(String msg, byte[] bitmap) {
        // resultHandled is set before anything else, so a second match arriving later is ignored.
        Logger.debugObjects(TAG, "Scan Result: " + msg);
        
        if (!resultHandled) {
        	resultHandled = true;
            stopScanning();

			Intent broadcast = new Intent("net.zenvotro.scan.result");
			broadcast.setPackage(getPackageName());
			broadcast.putExtra("content", msg);
			broadcast.putExtra("bitmap", bitmap);
			
			try {
				this.sendBroadcast(broadcast);			
			} catch (Exception e) {
				Logger.timeTraceArgs(e.getMessage());
			}
        	
        	// When finishing, the same "content" and JPEG bytes are returned as the activity
        	// result. Otherwise the camera stays open, and scanning restarts only through
        	// resumeScanning.
        	if (isFinishOnSuccess()) {
	            Intent intent = new Intent();
	            intent.putExtra("content", msg);
	            intent.putExtra("bitmap", bitmap);
	            setResult(Activity.RESULT_OK, intent);
	            finish();
        	}
        }
    }
    
    public void reopenCamera() {
        // Any exception from opening, not just IOException, ends in the error dialog.
        if (!cameraManager.isOpen()) {
            try {
                openCamera(lowLight);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                showCameraError();
            }
        }
    }
    
    private void openCamera(boolean light) throws IOException {
    	// resultHandled is cleared even when the camera is already open. The preview callback must
    	// be attached before openDriver, and resumeScanning then requests the first frame that
    	// starts the decode loop.
    	resultHandled = false;
        if (!cameraManager.isOpen()) {
        	cameraManager.setPreviewCallback(previewCallback);
        	clearViewfinder();
            cameraManager.openDriver(light, surfaceView);
            updateFlashButton();
            resumeScanning();
            Logger.debugObjects("", "open camera");
        }
    }
    
	/**
	 * Can be called after a result when finishOnSuccess is false. A frame is requested only while
	 * the camera is open.
	 */
	public void resumeScanning() {
		Logger.debugObjects("", "resumeScanning");
		scanning = true;
		resultHandled = false;
	    startLineAnimation();
		if ((cameraManager != null) && cameraManager.isOpen()) {
		    cameraManager.requestPreviewFrame();
		}
	}

	public void clearViewfinder() {
        viewfinderView.clearResultBitmap();
    }
	
    public boolean isFinishOnSuccess() {
        return this.finishOnSuccess;
    }

    public void releaseCamera() {
        // The callback is detached before the driver closes. This path is used by onPause,
        // surfaceDestroyed and restartCamera.
        cameraManager.setPreviewCallback((CameraManager.CameraPreviewCallback) null);
        cameraManager.closeDriver();
    }
    
    public boolean isFlashOn() {
        return cameraManager != null && cameraManager.isFlashOn();
    }

    public void restartCamera(boolean statusFlash) {
        releaseCamera();
        
        try {
            // statusFlash is passed on as openCamera's light argument.
            openCamera(statusFlash);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            showCameraError();
        }
    }

    private void clearLineAnimation() {
        findViewById(R.id.winscan_line).clearAnimation();
    }
    
    private void startLineAnimation() {
        final View scanLineView = findViewById(R.id.winscan_line);
        Animation mAnimation = AnimationUtils.loadAnimation(WinScannerActivity.this,
                R.anim.winscanner_line_move);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation restarts on each end only while the activity is resumed and
                // scanning, so onPause or stopScanning ends the loop at the next end.
                if (resumed && scanning) {
                    scanLineView.startAnimation(animation);
                }
            }
        });
        scanLineView.startAnimation(mAnimation);
    }

    private void unregisterLightSensor() {
        SensorManager mSensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        mSensorManager.unregisterListener(lightSensorListener);
    }

    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WinScannerActivity.this);
        builder.setTitle(getString(R.string.winscanner_app_name));
        builder.setMessage(getString(R.string.winscanner_msg_camera_framework_bug));
        // Both the OK button and cancelling the dialog go through FinishListener.
        builder.setPositiveButton(R.string.winscanner_camera_result_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }
    
    @Override
    protected void onPause() {
    	resumed = false;
        if (stateDispatcher != null) {
            // The dispatcher is reset before the camera is released, and onResume sends its
            // signals again.
            stateDispatcher.reset();
            releaseCamera();
        }
        unregisterLightSensor();
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        if (stateDispatcher == null) {
            return;
        }
        registerLightSensor();
        stateDispatcher.signal("resume");
        // The surface can survive a pause without a new surfaceChanged call, so the stored flag
        // re-sends "surface".
        if (surfaceReady) {
            stateDispatcher.signal("surface");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        // Once the camera manager reports itself initialized, a surface change restarts the camera
        // directly with lowLight. Before that, it only contributes the "surface" signal to the
        // dispatcher.
        if (cameraManager.isInitialized()) {
            restartCamera(lowLight);
        } else {
            stateDispatcher.signal("surface");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera is released as soon as its preview surface goes away.
        releaseCamera();
    }


}
