/*
 * Runs a camera barcode scanner screen. It reads its scan options from the launch intent and waits
 * for the "light", "resume" and "surface" signals before opening the camera. Preview frames are
 * decoded with a ZXing MultiFormatReader, and the first accepted result goes out as a broadcast
 * and then back to the caller or on to a forward activity. A new frame is requested only after a
 * decode finds nothing, so frames are handled one decode at a time. A light sensor reading taken
 * on each resume decides whether the camera opens with the flash on, and the light button reopens
 * the camera with the flash toggled.
 */
package net.zenvotro.winscanner;

import net.zenvotro.winbase.ScannerConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.ReaderException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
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
import net.zenvotro.winscanner.ViewfinderView;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public final class WinScannerActivityForward extends Activity implements
        SurfaceHolder.Callback {

    private static final String TAG = WinScannerActivityForward.class
            .getSimpleName();

    /**
     * Collects the "light", "resume" and "surface" signals, and its listener opens the camera
     * through restartCameraIfClosed. It is created only when the launch intent carries extras, so
     * null here means the screen was never set up.
     */
    private ScanEventDispatcher eventDispatcher;

    private SurfaceView previewView;

    private TextView lightButton;

    private ViewfinderView viewfinderView;

    /**
     * Read from "scan.finishOnSuccess", with a default of true. When it is false, handleScanResult
     * only broadcasts the result and leaves the screen open with scanning stopped.
     */
    private boolean finishOnSuccess = true;

    /**
     * Set by the first light sensor reading. It becomes the flash state whenever the camera is
     * opened through restartCameraIfClosed or surfaceChanged.
     */
    private boolean lowLight = false;

    /**
     * Lets handleScanResult deliver only one result per scanning session. It is cleared each time
     * the camera starts or scanning resumes.
     */
    private volatile boolean resultHandled = false;

    private String scanTip = "";

    CameraManager cameraManager;

    /**
     * Formats named in "SCAN_FORMATS". An empty set means no filter: the decoder gets an empty
     * possible-formats list and any decoded format is accepted.
     */
    Set<BarcodeFormat> scanFormats = EnumSet.noneOf(BarcodeFormat.class);

    /**
     * One reader is shared by every decode task. Its hints are set once in onCreate, and it is
     * reset after each decode.
     */
    MultiFormatReader decoder;

    private boolean scanning = false;
    
    /**
     * Class name from "scan.forwardclass", loaded by reflection for the right title button and for
     * successful scans. It may be null when the extra is absent, and TextUtils.isEmpty treats null
     * as empty.
     */
    private String forwardClassName = "";

    /**
     * 
     * Choose to turn on or off the light
     * 
     */
    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled while the camera reopens, so repeated taps do not stack
            // restarts.
            lightButton.setEnabled(false);

            if(cameraManager != null) {
                if(!cameraManager.isFlashSupported()) {
                    ToastHelper.showMessage(WinScannerActivityForward.this, R.string.winscanner_flash_mode_not_support);
                    return;
                }
            }

            // The flash state is passed when the driver opens, so toggling means closing the
            // camera and reopening it with the opposite value. If the reopen fails, the camera
            // error dialog is shown.
            reopenCamera(!isLightOn());
            lightButton.setEnabled(true);
        }
    };

    /**
     * True between onResume and onPause. It lets onAnimationEnd stop looping the scan line once
     * the screen leaves the foreground.
     */
    private boolean resumed = false;

    /**
     * Reads the light sensor once to decide whether the light is low
     */
    private LightSensorListener lightSensorListener = new LightSensorListener();

    /**
     * Set by surfaceCreated and surfaceChanged and cleared by surfaceDestroyed. onPause resets the
     * dispatcher while the surface may stay alive, so onResume uses this flag to send the
     * "surface" signal again.
     */
    private volatile boolean surfaceReady = false;

    /**
     * 
     * Open the camera if it is not open yet, and start scanning
     * 
     */
    private void startCamera(boolean lightOn) throws IOException {
        // Cleared before the early return, so a camera that is already open can still accept a new
        // result.
        resultHandled = false;
        if(cameraManager.isOpen())
            return;

        cameraManager.setPreviewCallback(previewCallback);
        viewfinderView.clearResultBitmap();
        // openDriver receives the flash state and the preview surface. A return value of -1 is
        // treated as no autofocus support: the user sees a message and the caller gets
        // RESULT_CANCELED.
        int orientation = cameraManager.openDriver(lightOn, previewView);
        if(orientation == -1){
            // 相机不支持自动对焦
            ToastHelper.showMessage(this,R.string.winscanner_camera_not_support_autofocus);
            this.setResult(Activity.RESULT_CANCELED);
            finish();
        }else{
            // resumeScanning sets the flags, starts the scan line and asks for the first preview
            // frame. Each later frame is requested by the decode task that found nothing.
            resumeScanning();
            scanning = true;
            resultHandled = false;
            startScanLineAnimation();
            if (cameraManager != null && cameraManager.isOpen())
                cameraManager.requestPreviewFrame();
            Logger.debugObjects(new Object[]{"", "open camera"});
        }
    }

    /**
     * 
     * Do some init operations
     * 
     */
    private void initTitleBar() {
        ViewGroup mTitleBar = (ViewGroup) findViewById(R.id.titleBar);
        TextView backTextView = (TextView) mTitleBar.findViewById(R.id.back);
        TextView rightTextView = (TextView) mTitleBar.findViewById(R.id.rightbtn);
        TextView titleTextView = (TextView) mTitleBar.findViewById(R.id.title);
        backTextView.setVisibility(View.VISIBLE);
        rightTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(getResources().getString(R.string.nestlebaby_scan));
        rightTextView.setText(getResources().getString(R.string.later_concern));
        // A scanTip of "mineinfo" hides the right button. Calling equals on the literal also copes
        // with a null scanTip.
        if("mineinfo".equals(scanTip)){
        	rightTextView.setVisibility(View.GONE);
        }
        backTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Nothing happens when no forward class was given. A class name that cannot be
                    // loaded is only logged, and the scanner stays open.
                    if(!TextUtils.isEmpty(forwardClassName)) {
                        Class<?> forwardClass = Class.forName(forwardClassName);
                        Intent intent = new Intent(WinScannerActivityForward.this, forwardClass);
                        startActivity(intent);
                        finish();
                    }
                } catch (ClassNotFoundException e) {
                    Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
                }
            }
        });
        ImageView bottom_line = (ImageView) mTitleBar.findViewById(R.id.bottom_line);
        bottom_line.setVisibility(View.GONE);
    }

    /**
     * Re-arms scanning after a result was handled, for example when finishOnSuccess is false. The
     * frame request is skipped if the camera is closed, because startCamera requests frames itself
     * once it opens.
     */
    public void resumeScanning() {
        Logger.debugObjects(new Object[]{"", "resumeScanning"});
        scanning = true;
        resultHandled = false;
        startScanLineAnimation();
        if (cameraManager != null && cameraManager.isOpen())
           cameraManager.requestPreviewFrame();
    }

    /**
     * 
     * Stop to do scan
     * 
     */
    private void stopScanning() {
        Logger.debugObjects(new Object[]{"", "stopScanning"});
        scanning = false;
        stopScanLineAnimation();
    }

    /**
     * 
     * Update the light button
     * 
     */
    private void updateLightButton() {
        // Picks the label and top drawable from isLightOn. setBounds gives each drawable its
        // intrinsic size, which setCompoundDrawables needs in order to draw it.
        if (isLightOn()) {
            lightButton.setText("关闭灯光");
            Drawable drawable = getResources().getDrawable(R.drawable.winscanner_flash_icon_off);  
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            lightButton.setCompoundDrawables(null, drawable, null, null);  
        } else {
            lightButton.setText("打开灯光");
            Drawable drawable = getResources().getDrawable(R.drawable.winscanner_flash_icon_on);  
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            lightButton.setCompoundDrawables(null, drawable, null, null);  
        }
    }

    /**
     * Use the light level sensor to decide whether the light is low.
     * 
     */
    private void registerLightSensor() {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        // With a sensor present, the "light" signal comes from the first reading or from the
        // delayed check. Without a sensor it is sent at once, so the dispatcher is not left
        // waiting for it.
        if (lightSensor != null) {
            lightSensorListener.reset();
            sm.registerListener(lightSensorListener, lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);

            /*
             * Register a delayed check for the light sensor, so the "light"
             * event is also sent if onSensorChanged is not called in time.
             */
            DelayedLightCheck delayedCheck = new DelayedLightCheck(this);
            // The 400 ms delay covers a sensor that reports late or not at all. It also covers a
            // first reading taken while the flash is on, which sends no signal.
            ThreadUtils.getMainHandler().postDelayed(delayedCheck, 400);
        } else {
            System.out.println("没有光传感器");
            eventDispatcher.signal("light");
        }
    }

    /**
     * Stop to play animation of scanning line
     * 
     */
    private void stopScanLineAnimation() {
        View line = findViewById(R.id.winscan_line);
        line.clearAnimation();
    }

    /**
     * Start to play animation of scanning line
     * 
     */
    private void startScanLineAnimation() {
        final View line = findViewById(R.id.winscan_line);
        Animation scanLineAnimation = AnimationUtils.loadAnimation(this,
                R.anim.winscanner_line_move);
        scanLineAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The animation is repeated by hand: when a pass ends, the same animation starts
            // again, but only while resumed and scanning are both true. Pausing or stopping
            // therefore ends the loop after the current pass.
            @Override
            public void onAnimationEnd(Animation animation) {
                /*
                 * If going to background, we will not start animation again.
                 */
                if (resumed && scanning)
                    line.startAnimation(animation);
            }
        });

        line.startAnimation(scanLineAnimation);
    }

    /**
     * Stop listening to the light sensor
     * 
     */
    private void unregisterLightSensor() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(lightSensorListener);
    }

    /**
     * Camera preview callback
     * 
     */
    private CameraManager.CameraPreviewCallback previewCallback = new CameraManager.CameraPreviewCallback() {

        // Shared by every decode task. It flips once per frame, but only when one of the
        // ScannerConfig.ALTERNATE_BINARIZER_FORMATS is requested.
        boolean alternate = true;

        // Each frame starts a task that decodes in doInBackground. In onPostExecute the task
        // either delivers the result or asks for the next frame.
        @Override
        public void onPreviewFrame(final int width, final int height, final byte[] data) {
            ThreadUtils.runAsync(new ThreadUtils.TaskCallback(){
                String resultText;

                byte[] resultBytes;

                private boolean done = false;

                @Override
                public void onPostExecute() {
                    // done is set only when a code of an accepted format was found. Otherwise
                    // another frame is requested while the camera is open, which keeps the loop
                    // going until a result arrives or the camera is released.
                    if(done)
                        handleScanResult(resultText, resultBytes);
                    else if (cameraManager != null && cameraManager.isOpen()){
                        cameraManager.requestPreviewFrame();
                    }
                }

                @Override
                public void doInBackground() {
                    // When the source is null, decoding is skipped and result stays null, so the
                    // task simply requests another frame.
                    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
                    Result result = null;
                    if (source != null) {
                        // Alternate the binarizers only when one of these formats is requested
                        boolean alternateFormat = false;
                        for (BarcodeFormat oneDType : ScannerConfig.ALTERNATE_BINARIZER_FORMATS) {
                            if (scanFormats.contains(oneDType)) {
                                alternateFormat = true;
                                break;
                            }
                        }

                        BinaryBitmap bitmap;
                        // Example: when an alternate format is requested, decode attempts 1, 3 and
                        // 5 use HybridBinarizer and attempts 2 and 4 use GlobalHistogramBinarizer,
                        // because alternate starts true and flips after each use. Without such a
                        // format, every attempt uses HybridBinarizer.
                        if (alternateFormat) {
                            if (alternate) {
                                bitmap = new BinaryBitmap(new HybridBinarizer(source));
                            } else {
                                bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                            }
                            alternate = !alternate;
                        } else {
                            bitmap = new BinaryBitmap(new HybridBinarizer(source));
                        }

                        try {
                            // decodeWithState uses the hints set in onCreate. A ReaderException
                            // only means nothing was found in this frame, and reset in finally
                            // runs either way before the next task.
                            result = decoder.decodeWithState(bitmap);
                        } catch (ReaderException ex) {
                            result = null;
                        } finally {
                            decoder.reset();
                        }
                    }

                    // supportQr starts true when scanFormats is empty, so any decoded format is
                    // accepted. Otherwise the loop below sets it only when the result's format is
                    // in the set, and a result whose format is not in the set is dropped.
                    boolean supportQr = false;
                    if (scanFormats.size() == 0)
                        supportQr = true;

                    done = false;
                    if (result != null) {
                        BarcodeFormat resultType = result.getBarcodeFormat();
                        
                        for (BarcodeFormat type : scanFormats) {
                            if (type.equals(resultType))
                                supportQr = true;
                        }

                        if (supportQr){
                            resultText = result.getText();
                            // The thumbnail is rendered from the same luminance source that was
                            // decoded. Its width also serves as the row stride for createBitmap.
                            int[] pixels = source.renderThumbnail();
                            int size = source.getThumbnailWidth();
                            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, size, size, source.getThumbnailHeight(),
                                            Bitmap.Config.ARGB_8888);
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // JPEG at quality 50 keeps the byte array small. These bytes travel as
                            // the "bitmap" extra in the broadcast and in the result intents.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
                            resultBytes = os.toByteArray();

                            done = true;
                        }
                    }
                }
                
            });
        }
    };

    /**
     * Show an error dialog when the camera cannot be opened
     * 
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.winscanner_app_name));
        builder.setMessage(getString(R.string.winscanner_msg_camera_framework_bug));
        builder.setPositiveButton(R.string.winscanner_camera_result_ok,
                new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * Called from onPostExecute with the decoded text and the JPEG bytes. Scanning stops first,
     * then the broadcast goes out, and only then does the screen finish or forward.
     */
    void handleScanResult(String rawResult, byte[] result) {
        Logger.debugObjects(new Object[]{TAG, "Scan Result: " + rawResult});

        if (resultHandled) {
            // Only the first result is handled
            return;
        } else
            resultHandled = true;

        stopScanning();
        // The broadcast is sent whatever finishOnSuccess, scanTip or forwardClassName hold. A
        // failure to send is logged and does not stop the steps below.
        Intent reporter = new Intent("net.zenvotro.scan.result");
        reporter.putExtra("content", rawResult);
        reporter.putExtra("bitmap", result);
        try {
			this.sendBroadcast(reporter);
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}

        if (finishOnSuccess) {
            try {
                // "mineinfo" returns content and bitmap to the caller with RESULT_OK. Otherwise a
                // named forward class is started with the same extras plus "fromscanner". With no
                // forward class, nothing more happens and the screen stays open with scanning
                // stopped.
                if ("mineinfo".equals(scanTip)) {
                    Intent intentMineInfo = new Intent();
                    intentMineInfo.putExtra("content", rawResult);
                    intentMineInfo.putExtra("bitmap", result);
                    setResult(RESULT_OK, intentMineInfo);
                    finish();
                } else {
            
	                if(!TextUtils.isEmpty(forwardClassName)) {
	                    Class<?> forwardClass = Class.forName(forwardClassName);
                        Intent intent = new Intent(WinScannerActivityForward.this, forwardClass);
	                    intent.putExtra("content", rawResult);
	                    intent.putExtra("bitmap", result);
	                    intent.putExtra("fromscanner", true);
	                    setResult(RESULT_OK, intent);
	                    startActivity(intent);
	                    finish();
	                }
                }
            } catch (ClassNotFoundException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            }
        }
    }

    /**
     * Release the camera and start it again
     * 
     */
    public void reopenCamera(boolean lightOn) {
        // The camera is released first so that startCamera's isOpen check does not return early.
        // Any failure while opening shows the error dialog.
        releaseCamera();
        try {
            startCamera(lightOn);
        } catch (Exception ex) {
            Logger.timeTraceArgs(new String[]{TAG, ex.getMessage()});
            showCameraErrorDialog();
        }
    }

    /**
     * Returns false when there is no camera manager, so callers need no null check.
     */
    public boolean isLightOn() {
        return cameraManager != null && cameraManager.isFlashOn();
    }

    /**
     * Detaches the preview callback before closing the driver. startCamera attaches it again on
     * the next open.
     */
    public void releaseCamera() {
        CameraManager mgr = cameraManager;
        mgr.setPreviewCallback((CameraManager.CameraPreviewCallback) null);
        mgr.closeDriver();
    }

    /**
     * Called from the dispatcher's onReady. It opens the camera with the flash on when the light
     * sensor reported low light, and does nothing if the camera is already open.
     */
    public void restartCameraIfClosed() {
        if (!cameraManager.isOpen()) {
            try {
                startCamera(lowLight);
            } catch (Exception ex) {
                Logger.timeTraceArgs(new String[]{TAG, ex.getMessage()});
                showCameraErrorDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature must come before setContentView, or the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.winscanner_capture_for_nestlebaby);

        // All setup, including the views, the dispatcher and the camera manager, happens only when
        // the intent has extras. This is why onPause and onResume check eventDispatcher for null.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            scanTip = extras.getString("scan.tip");
            forwardClassName = extras.getString("scan.forwardclass");
            // Each entry must match a BarcodeFormat constant name, for example "QR_CODE". Unknown
            // names are logged and skipped, and a missing list is treated as empty.
            ArrayList<String> formats = (ArrayList<String>) extras
                    .getSerializable("SCAN_FORMATS");
            finishOnSuccess = extras.getBoolean("scan.finishOnSuccess", true);

            if (formats == null) {
                formats = new ArrayList<String>();
            }
            for (String formatString : formats) {
                try {
                    scanFormats.add(BarcodeFormat.valueOf(formatString));
                } catch (IllegalArgumentException ex) {
                    Logger.timeTraceArgs(new String[]{TAG, ex.getMessage()});
                }
            }

            viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
            previewView = (SurfaceView) findViewById(R.id.preview_view);

            boolean showLightButton = extras.getBoolean(
                    "scan.lightbutton.show", true);

            lightButton = (TextView) findViewById(R.id.lightBtn);
            lightButton.setVisibility(showLightButton ? View.VISIBLE : View.GONE);
            LinearLayout nestle_baby_info = (LinearLayout) findViewById(R.id.nestle_baby_info);
            lightButton.setOnClickListener(lightClickListener);

            eventDispatcher = new ScanEventDispatcher();
            // These names match the signals sent elsewhere in the activity: from the light sensor
            // or its delayed check, from onResume, and from the surface callbacks.
            eventDispatcher.expect("light", "resume", "surface");
            eventDispatcher.setListener(new ScanEventDispatcher.ScanListener() {
                @Override
                public void onReady(ScanEventDispatcher sender) {
                    restartCameraIfClosed();
                }
            });

            // The hints carry the possible formats, which is an empty list when no formats were
            // given. They also carry a point recorder bound to the viewfinder, which receives the
            // result points found while decoding.
            decoder = new MultiFormatReader();
            ResultPointRecorder recorder = new ResultPointRecorder(viewfinderView);
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
                    DecodeHintType.class);
            List<BarcodeFormat> formatsForDecode = new ArrayList<BarcodeFormat>();
            if (scanFormats.size() > 0) {
                formatsForDecode.addAll(scanFormats);
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formatsForDecode);
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                    recorder);

            decoder.setHints(hints);
            cameraManager = new CameraManager(this);
            viewfinderView.setCameraManager(cameraManager);

            updateLightButton();

            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.addCallback(this);
            // SURFACE_TYPE_PUSH_BUFFERS is ignored on newer platform levels but is needed for
            // camera preview on older ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            initTitleBar();
        }
    }

    /**
     * Resetting the dispatcher makes the next resume collect its signals again before the camera
     * reopens. Here the camera is released and the sensor listener is removed.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (eventDispatcher != null) {
            eventDispatcher.reset();
            releaseCamera();
        }
        unregisterLightSensor();
        super.onPause();
    }

    /**
     * resumed is set before anything else so the scan line loop can run. A fresh light reading is
     * taken on every resume.
     */
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        if (eventDispatcher == null)
            return;
        this.registerLightSensor();
        this.eventDispatcher.signal("resume");
        // surfaceChanged may not run again after a pause when the surface survived, so the
        // "surface" signal is sent again from here.
        if (surfaceReady)
            this.eventDispatcher.signal("surface");
    }

    /*
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.
     * SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        surfaceReady = true;
        // When isInitialized reports true, a surface change reopens the camera directly. Otherwise
        // the surface only sends its signal and waits for the other signals.
        if (cameraManager.isInitialized()) {
            reopenCamera(lowLight);
        } else {
            eventDispatcher.signal("surface");
        }
    }

    /*
     * @see
     * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    /*
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released as soon as its preview surface goes away.
        surfaceReady = false;
        releaseCamera();
    }

    /**
     * Takes a single reading per registration: the first event sets sampled and unregisters the
     * listener. reset is called before each registration.
     */
    private class LightSensorListener implements SensorEventListener {

        private boolean sampled = false;

        public void reset() {
            sampled = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (sampled) {
                unregisterLightSensor();
                return;
            }

            sampled = true;
            unregisterLightSensor();
            
            // While the flash is on, the reading is dropped without updating lowLight or sending a
            // signal. The delayed check then sends "light".
            if(isLightOn()) {
                return;
            }
            
            // Example: 10 lux gives lowLight true, while 0.5 lux and 25 lux both give false, so
            // near-total darkness does not count as low light.
            float lux = event.values[0];
            /*
             * The light is low when lux is between 1 and 20.
             */
            lowLight = (lux < 20.0f) && (lux > 1.0f);
            eventDispatcher.signal("light");
        }
    }

    /**
     * Static, with a weak reference, so the 400 ms post does not keep the activity reachable. If
     * the activity is already gone, nothing is sent.
     */
    static class DelayedLightCheck implements Runnable {
        private WeakReference<WinScannerActivityForward> activityRef;

        public DelayedLightCheck(WinScannerActivityForward activity) {
            activityRef = new WeakReference<WinScannerActivityForward>(activity);
        }

        @Override
        public void run() {
            WinScannerActivityForward ac = activityRef.get();

            if (ac != null)
                ac.eventDispatcher.signal("light");
        }
    }
}
