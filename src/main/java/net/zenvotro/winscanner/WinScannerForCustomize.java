/*
 * Shows a square camera preview and scans each requested frame for a barcode. onCreate reads the
 * layout, sizes, accepted formats and finishOnSuccess from the intent extras, then builds the
 * decoder, the camera manager, the surface callback and the broadcast receivers. The camera is
 * opened by the dispatcher's onReady, which is fed 'resume' and 'surface' signals, or directly by
 * surfaceChanged or a start broadcast. Each delivered frame is decoded in a ThreadUtils task: a
 * miss requests the next frame, and a hit goes to handleResult, which closes the camera. The flags
 * resumed and scanning decide whether the scan-line animation keeps restarting.
 */
package net.zenvotro.winscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.ThreadUtils.TaskCallback;
import net.zenvotro.winscanner.ScanEventDispatcher.ScanListener;
import net.zenvotro.winscanner.old.CameraManager;
import net.zenvotro.winscanner.old.CameraManager.CameraPreviewCallback;
import net.zenvotro.winscanner.old.ResultPointRecorder;
import net.zenvotro.winscanner.ViewfinderView;

/**
 * Activity that shows a square camera preview and decodes frames in the background. It reports the
 * first accepted result as a "net.zenvotro.scan.result" broadcast, and also as the activity
 * result when "scan.finishOnSuccess" is true.
 */
public class WinScannerForCustomize extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = WinScannerForCustomize.class.getSimpleName();

    private SurfaceView surfacePreview;
    private CameraManager cameraManager;
    private com.google.zxing.MultiFormatReader decoder;
    private Activity activity;
    private ScanEventDispatcher lifecycleHelper;
    private ViewfinderView viewfinderView;
    /**
     * Stays false only when the intent has no extras; otherwise onCreate reads
     * "scan.finishOnSuccess" with a default of true.
     */
    private boolean finishOnSuccess = false;
    /**
     * Set by the first accepted result so handleResult acts only once; openCamera and
     * resumeScanning clear it again.
     */
    private volatile boolean resultHandled = false;
    /**
     * Together with resumed, decides whether the scan-line animation restarts when it ends;
     * handleResult clears it.
     */
    private boolean scanning = false;
    private View scanLineView;
    /**
     * Formats a decoded result must match to be accepted; an empty set accepts any format.
     */
    private Set<BarcodeFormat> scanFormats = EnumSet.noneOf(BarcodeFormat.class);
    /**
     * Last nonzero viewfinder width passed to the camera manager, so the layout listener acts only
     * on a new width.
     */
    private int lastViewWidth = 0;
    
    /**
     * Set on the first openCamera call and never cleared, so stopScanning touches the camera
     * manager only after a camera open has been attempted.
     */
    private boolean cameraStarted = false;

    private Context context;
    /**
     * Lets onResume signal 'surface' when the surface became ready before the activity resumed.
     */
    private volatile boolean surfaceReady = false;
    /**
     * Cleared in onPause so the scan-line animation stops restarting.
     */
    private boolean resumed = false;

    /**
     * Returns early when the camera is already open, leaving the scanning state unchanged. When
     * openDriver returns -1 it tells the user autofocus is unsupported and finishes with
     * RESULT_CANCELED. Otherwise it starts the animation and the frame loop.
     */
    private void openCamera(boolean autoFocus) throws IOException {
    	
    	// Set before any early return, so stopScanning closes the driver even if the open below
    	// fails.
    	cameraStarted = true;
    	
        resultHandled = false;
        if (cameraManager.isOpen()) {
            return;
        }

        // Installed before the driver opens and before any frame is requested, since
        // requestPreviewFrame delivers its frames to this callback.
        cameraManager.setPreviewCallback(previewCallback);
        viewfinderView.clearResultBitmap();
        if (cameraManager.openDriver(autoFocus, surfacePreview) == -1) {
            ToastHelper.showMessage(this, R.string.winscanner_camera_not_support_autofocus);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        resumeScanning();
        scanning = true;
        resultHandled = false;
        startLineAnimation();
        // Requesting one frame starts the loop: every frame that yields no accepted result
        // requests the next one from the task's onPostExecute.
        if (cameraManager != null && cameraManager.isOpen()) {
            cameraManager.requestPreviewFrame();
        }

        Logger.debugObjects("", "open camera");
    }

    /**
     * Stops the line animation and closes the camera once a result is taken, so no further frames
     * are decoded.
     */
    private void resetScanner() {
        scanLineView.clearAnimation();
        stopScanning();
    }

    /**
     * Loads a fresh animation and restarts it each time it ends, but only while both resumed and
     * scanning are true; clearing either flag lets the current run finish without a restart.
     */
    private void startLineAnimation() {
        Animation animation =  AnimationUtils.loadAnimation(this, R.anim.winscanner_line_move);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if (resumed==true && scanning==true) {
                    scanLineView.startAnimation(animation);
                }
            }
        });
        scanLineView.startAnimation(animation);
    }

 
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.winscanner_app_name));
        builder.setMessage(getString(R.string.winscanner_msg_camera_framework_bug));
        builder.setPositiveButton(R.string.winscanner_camera_result_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * Re-arms scanning by clearing resultHandled, so the next accepted decode is reported,
     * restarting the line and requesting one frame; with a closed camera only the flags and the
     * animation change.
     */
    public void resumeScanning() {
        Logger.debugObjects("", "resumeScanning");
        scanning = true;
        resultHandled = false;
        startLineAnimation();
        if (cameraManager != null && cameraManager.isOpen()) {
            cameraManager.requestPreviewFrame();
        }
    }

    /**
     * One receiver serves two registrations: "net.zenvotro.scan.start" as a global broadcast and
     * "auto focus failed" through LocalBroadcastManager.
     */
    private BroadcastReceiver scanStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver only shows a toast for an autofocus failure and changes nothing else.
            if ("auto focus failed".equals(intent.getAction())) {
                ToastHelper.showMessage(WinScannerForCustomize.this.context, R.string.winscanner_camera_autofocus_failed);
            }
            // A start broadcast closes and reopens the camera through startScan, for example to
            // scan again after handleResult has closed it.
            if ("net.zenvotro.scan.start".equals(intent.getAction())){
                startScan(false);
            }
        }
    };

	/**
	 * Later calls are dropped while resultHandled is set. The first call closes the camera and
	 * broadcasts the text and the JPEG thumbnail bytes. When finishOnSuccess is set, it also
	 * returns the same extras as RESULT_OK and finishes.
	 */
	void handleResult(String content, byte[] output) {
	    Logger.debugObjects(TAG, "Scan Result: " + content);
	    if (!resultHandled) {
	        resultHandled = true;
	        scanning = false;
            resetScanner();
            Intent broadcast = new Intent("net.zenvotro.scan.result");
            // Limits delivery of the result broadcast to receivers in this app's package.
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("content", content);
            broadcast.putExtra("bitmap", output);

            sendBroadcast(broadcast);
            // Debug builds also show the decoded text as a toast.
            if (AppConfig.isDebug()) {
                ToastHelper.showMessage(context, content);
            }
    	    if (finishOnSuccess) {
                Intent data = new Intent();
                data.putExtra("content", content);
                data.putExtra("bitmap", output);
    		    setResult(RESULT_OK, data);
    		    finish();
    	    }
        }
	}

    /**
     * Closes any open driver first, so openCamera does not return early on an already open camera.
     * An exception from opening shows the camera error dialog instead of propagating.
     */
    public void startScan(boolean autoFocus) {
        stopScanning();
        try {
            openCamera(autoFocus);
        } catch (Exception e) {
        	Logger.timeTraceArgs(TAG, e.getMessage());
            showCameraError();
        }
    }

    /**
     * Does nothing until openCamera has run once; after that it detaches the frame callback before
     * closing the driver, so frames are no longer passed to the decoder.
     */
    public void stopScanning() {
    	if(cameraStarted){
    		cameraManager.setPreviewCallback(null);
	        cameraManager.closeDriver();
    	}
    }

    /**
     * Hands each delivered frame to a background task. The task's onPostExecute either reports the
     * result or requests the next frame, so one frame is requested at a time.
     */
    private CameraPreviewCallback previewCallback = new CameraPreviewCallback() {
        @Override
        public void onPreviewFrame(final int width, final int height, final byte[] data) {
            
            TaskCallback task = new TaskCallback() {
                public String resultText;
                public byte[] resultBitmap;
                private boolean hasResult = false;

                @Override
                public void onPostExecute() {
                    if (hasResult) {
                        handleResult(resultText, resultBitmap);
                    } else {
                        if (cameraManager != null && cameraManager.isOpen()) {
                            cameraManager.requestPreviewFrame();
                        }
                    }
                }

                @Override
                public void doInBackground() {
                    // The source may be null; then no decode is tried and the frame counts as a
                    // miss.
                    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
                    Result result = null;
                    BinaryBitmap binaryBitmap = null;
                    if (source != null) {
                        binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                        try {
                            result = decoder.decodeWithState(binaryBitmap);
                        } catch (ReaderException e) {
                        	Logger.timeTraceArgs(TAG, e.getMessage());
                        } finally {
                            // Reset after every attempt, whether it succeeds or throws, so reader
                            // state from this frame does not carry into the next; decodeWithState
                            // reuses the readers configured by setHints.
                            decoder.reset();
                        }
                    }

                    // Worked example: with formats {QR_CODE} a decoded EAN_13 leaves found false,
                    // so the frame is treated as a miss; an empty set makes found true from the
                    // start.
                    boolean found = (scanFormats.size() == 0);
                    hasResult = false;
                    if (result != null) {
                        BarcodeFormat resultFormat = result.getBarcodeFormat();
                        for (BarcodeFormat format : scanFormats) {
                            found = found || format.equals(resultFormat);
                        }
                        if (found) {
                            resultText = result.getText();
                            // The thumbnail comes from the same luminance source; it is made into
                            // an ARGB bitmap and compressed as JPEG at quality 50 for the result
                            // extras.
                            int[] pixels = source.renderThumbnail();
                            int imgWidth = source.getThumbnailWidth();
                            int imgHeight = source.getThumbnailHeight();
                            Bitmap orginal = Bitmap.createBitmap(pixels, 0, imgWidth, imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
                            // Get Image byte Array from Bitmap
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            orginal.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                            resultBitmap = stream.toByteArray();
                            hasResult = true;
                        }
                    }
                }
            };
            ThreadUtils.runAsync(task);
        }
    };

    /**
     * With no extras only the window flags are set: there is no layout, camera manager, dispatcher
     * or receiver, and onResume and onDestroy return early.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature has to run before setContentView, so it comes before any layout work.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        context = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	// Used below as the frame layout height in pixels; a missing key gives 0.
        	int height = bundle.getInt("scan.height");
        	int layoutResId = bundle.getInt("scan.scanner.layout.resid", R.layout.winscanner_for_customize);
        	// An explicit 0 in the extras also falls back to the default layout.
        	if (layoutResId == 0) {
        		layoutResId = R.layout.winscanner_for_customize;
        	}
            setContentView(layoutResId);

            activity = this;

            finishOnSuccess = bundle.getBoolean("scan.finishOnSuccess", true);
            // Names are mapped with BarcodeFormat.valueOf; unknown names are logged and skipped,
            // so ["QR_CODE", "FOO"] yields {QR_CODE}.
            ArrayList<String> formats = (ArrayList<String>) bundle.getSerializable("SCAN_FORMATS");
            if (formats == null) {
                formats = new ArrayList<String>();
            }
            for (String format : formats) {
                try {
                    scanFormats.add(BarcodeFormat.valueOf(format));
                } catch (IllegalArgumentException e) {
                	Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            viewfinderView = (ViewfinderView) findViewById(R.id.sample_viewfinder_view);
            // Waits for a layout pass with a nonzero, new width, then removes itself and passes
            // the viewfinder size in dp to the camera manager. Layout happens after onCreate
            // returns, by which time cameraManager is assigned.
            viewfinderView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                        	int width = viewfinderView.getWidth();
                        	int height = viewfinderView.getHeight();
                        	if (width > 0 && lastViewWidth != width) {
                        		lastViewWidth = width;
	                            viewfinderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                            
	                            cameraManager.setPreviewArea(ScreenUtils.pxToDp(activity, width), ScreenUtils.pxToDp(activity, height));
	                        }
                        }
                    });

            surfacePreview = (SurfaceView) findViewById(R.id.sample_preview_view);
            
            // adjust the preview size
            final ViewGroup.LayoutParams sParams = surfacePreview.getLayoutParams();
            // Both sides take the screen width, so the preview is square, for example 1080 by 1080
            // pixels on a screen 1080 pixels wide.
            sParams.height = ScreenUtils.getScreenWidth(activity);
            sParams.width = ScreenUtils.getScreenWidth(activity);
            surfacePreview.setLayoutParams(sParams);
            
            scanLineView = findViewById(R.id.sample_winscan_line);

            // adjust the scan line layout
            View viewById;
            viewById = findViewById(R.id.sample_frameLayout);
            ViewGroup.LayoutParams lParams = viewById.getLayoutParams();
            lParams.height = height;
            viewById.setLayoutParams(lParams);

            // onResume and surfaceChanged signal this dispatcher; its onReady opens the camera
            // unless it is already open.
            lifecycleHelper = new ScanEventDispatcher();
            lifecycleHelper.expect("resume", "surface");
            lifecycleHelper.setListener(new ScanListener() {

                @Override
                public void onReady(ScanEventDispatcher dispatcher) {
                	
                    if (cameraManager.isOpen()) {
                        return;
                    }
                    try {
                        openCamera(false);
                    } catch (Exception e) {
                    	Logger.timeTraceArgs(TAG, e.getMessage());
                        showCameraError();
                    }
                }
            });

            decoder = new com.google.zxing.MultiFormatReader();
            
            ResultPointRecorder resultPointRecorder = new ResultPointRecorder(this.viewfinderView);
    		Map<DecodeHintType,Object> hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
    		// This local list shadows the field and copies the accepted formats into the
    		// POSSIBLE_FORMATS hint; it stays empty when the set is empty.
    		List<BarcodeFormat> scanFormats = new ArrayList<BarcodeFormat>();
    		if (this.scanFormats.size()>0) {
    			scanFormats.addAll(this.scanFormats);
    		}
    		hints.put(DecodeHintType.POSSIBLE_FORMATS, scanFormats);
    		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointRecorder);
            decoder.setHints(hints);

            // surfaceChanged, onReady and the layout listener all call into the camera manager.
            cameraManager = new CameraManager(this);
            viewfinderView.setCameraManager(cameraManager);

            SurfaceHolder surfaceHolder = surfacePreview.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // The start action is a global broadcast and the autofocus failure comes through
            // LocalBroadcastManager; onDestroy unregisters both.
            registerReceiver(scanStartReceiver, new IntentFilter("net.zenvotro.scan.start"));
            LocalBroadcastManager.getInstance(this).registerReceiver(scanStartReceiver, new IntentFilter("auto focus failed"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null dispatcher means onCreate had no extras and registered no receiver, so there is
        // nothing to unregister.
        if (lifecycleHelper == null) {
            return;
        }
        unregisterReceiver(scanStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanStartReceiver);
    }

    @Override
    protected void onPause() {
        // Clearing resumed ends the scan-line loop, and the dispatcher reset means the next resume
        // has to signal its events again.
        resumed = false;
        if (lifecycleHelper != null) {
            lifecycleHelper.reset();
        }
        stopScanning();
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        if (lifecycleHelper == null) {
            return;
        }
        lifecycleHelper.signal("resume");
        // Covers a surface that became ready before this resume.
        if (surfaceReady) {
            lifecycleHelper.signal("surface");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        // Once the camera manager is initialized, a surface change restarts the camera directly;
        // before that it only signals the dispatcher.
        if (cameraManager.isInitialized()) {
            startScan(false);
        } else {
            lifecycleHelper.signal("surface");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only marks the surface ready; the camera is started from surfaceChanged or the
        // dispatcher.
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        surfaceReady = false;
        stopScanning();
    }
}
