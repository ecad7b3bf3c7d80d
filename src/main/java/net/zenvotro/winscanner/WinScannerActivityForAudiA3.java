/*
 * Runs a barcode scanner screen: a camera preview is decoded with ZXing, or a code can be typed
 * in, and the text is either returned to the caller through setResult or handed to a navigation
 * jump named by a treecode. The camera is opened only through reopenCamera, which the
 * ScanEventDispatcher listener calls; the dispatcher is told to expect the "light", "resume" and
 * "surface" signals, which come from the light sensor or its 400 ms fallback, from onResume, and
 * from the surface callbacks. Preview frames are decoded one at a time on a background task, and a
 * failed decode asks the camera for the next frame. A decoded match goes to onScanResult, which
 * the resultHandled flag lets through only once per scan session. onPause resets the dispatcher
 * and closes the camera, so all three signals must arrive again before the next session.
 */
package net.zenvotro.winscanner;

import net.zenvotro.winbase.ScannerConfig;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winscanner.old.CameraManager;
import net.zenvotro.winscanner.old.ResultPointRecorder;
import net.zenvotro.winscanner.ViewfinderView;

import org.json.JSONException;
import org.json.JSONObject;

public final class WinScannerActivityForAudiA3 extends Activity implements SurfaceHolder.Callback {
    static final String TAG = WinScannerActivityForAudiA3.class.getSimpleName();
    CameraManager cameraManager;
    MultiFormatReader decoder;
    private String scapeTreecode;
    private String jumpTarget;
    private ViewfinderView viewfinderView;
    private Context context;
    private EditText inputField;
    private SurfaceView previewView;
    private String groupName;
    private String title;
    private String rightTreecode;

    /**
     * Read from the "scan.finishOnSuccess" intent extra, defaulting to true; when false,
     * onScanResult only stops scanning and neither returns a result nor jumps.
     */
    private boolean finishOnSuccess = true;
    /**
     * Set from the first light reading after registration and passed as the flash flag whenever
     * the camera is reopened.
     */
    private boolean dimLight = false;
    /**
     * Volatile because it is written from openCamera, resumeScanning and onScanResult; it lets
     * only the first decoded result of a session through.
     */
    private volatile boolean resultHandled = false;
    /**
     * Filled in onCreate from the SCAN_FORMATS extra; when it stays empty, any decoded format is
     * accepted as a match.
     */
    Set<BarcodeFormat> scanFormats = EnumSet.noneOf(BarcodeFormat.class);


    /**
     * Both this flag and resumed must be true for the scan line animation to restart each time it
     * ends.
     */
    private boolean scanning = false;
    private boolean resumed = false;
    private LightSensorListener lightListener = new LightSensorListener();
    /**
     * Created only when the intent has extras, so the lifecycle methods check it for null before
     * using it.
     */
    private ScanEventDispatcher scanFlow;
    /**
     * Kept so onResume can send "surface" again when the surface survived the pause, because no
     * surface callback arrives again for a surface that was kept.
     */
    private volatile boolean surfaceReady = false;

    /**
     * Handles only the first sensor event after each registration; the guard makes every later
     * event just unregister the listener.
     */
    private class LightSensorListener implements SensorEventListener {
        private boolean guarded = false;

        /**
         * Called by registerLightSensor before registering, so that the next reading is processed.
         */
        public void resetGuard() {
            guarded = false;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (guarded) {
                unregisterLightSensor();
                return;
            } else {
                guarded = true;
                unregisterLightSensor();
            }

            // Once the camera is initialized the reading is dropped and dimLight keeps its old
            // value; the delayed LightDelayTask still sends "light".
            if (isPreviewing()) {
                return;
            }

            float lux = event.values[0];
            // Only a reading strictly between 1 and 20 lux counts as dim, so 10 gives true while
            // 0.5 or 50 give false.
            dimLight = lux < 20.0f && lux > 1.0f;

            scanFlow.signal("light");
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    }

    /*
     * 解析页面参数,其中：
     * 1.group_name：跳转类的包名前缀
     * 2.title:页面标题
     * 3.title_right_to_treecode:标题栏右侧按钮的迹点
     * 4.scape_treecode:扫码或输入编码后执行的迹点
     * 5.jump:仅保存
     */
    private void parseParams(String paramsJson) {
        // Keys that are missing leave their fields unchanged; a parse error is only logged, and
        // any keys read before the error keep their values.
        try {
            JSONObject jsonObj = new JSONObject(paramsJson);
            if (jsonObj.has("group_name"))
                groupName = jsonObj.getString("group_name");
            if (jsonObj.has("title"))
                title = jsonObj.getString("title");
            if (jsonObj.has("title_right_to_treecode")) {
                rightTreecode = jsonObj.getString("title_right_to_treecode");
            }
            if (jsonObj.has("scape_treecode")) {
                scapeTreecode = jsonObj.getString("scape_treecode");
            }
            if (jsonObj.has("jump")) {
                jumpTarget = jsonObj.getString("jump");
            }
            return;
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

    }

    private void jumpToTreecode(String treecode) {
        try {
            // The class name is groupName with a fixed suffix, so "com.x" loads
            // "com.x.net.zenvotro.wincrm.frame.navieng.NaviTreecodeJump"; a null groupName gives
            // the prefix "null". The class needs a doJump(String) method and a constructor taking
            // an Activity. Every reflection failure is only logged, so the jump silently does
            // nothing.
            Class mclass = Class.forName(groupName + ".net.zenvotro.wincrm.frame.navieng.NaviTreecodeJump");
            Method meth = mclass.getMethod("doJump", String.class);
            Constructor con = mclass.getDeclaredConstructor(Activity.class);
            Object obj = con.newInstance(this);
            meth.invoke(obj, treecode);
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InstantiationException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Does nothing while the camera is already open; the callback is set before openDriver so
     * frames requested by resumeScanning reach cameraCallback. An IOException from openDriver goes
     * to the caller, which shows the error dialog.
     */
    private void openCamera(boolean openFlashLight) throws IOException {
        resultHandled = false;

        if (!cameraManager.isOpen()) {
            cameraManager.setPreviewCallback(cameraCallback);

            refreshViewfinder();

            cameraManager.openDriver(openFlashLight, previewView);
            resumeScanning();

            Logger.debugObjects("", "open camera");
        }
    }

    private void initTitleBar() {
        // Sets the default scan title first and replaces it with the parsed title when that title
        // is not empty.
        ViewGroup vg = (ViewGroup) findViewById(R.id.titleBar);
        TextView backBtn = (TextView) vg.findViewById(R.id.back);
        TextView titleTxtView = (TextView) vg.findViewById(R.id.title);
        titleTxtView.setText(getString(R.string.winscanner_scan));
        backBtn.setText("");
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the main screen through the navigation helper and then finishes this
                // activity.
                exitToMain();
                finish();
            }
        });
        TextView btnRight = (TextView) vg.findViewById(R.id.rightbtn);
        if (!TextUtils.isEmpty(title))
            titleTxtView.setText(title);
        if (!TextUtils.isEmpty(rightTreecode)) {
            btnRight.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = btnRight.getLayoutParams();
            // The right button is made square at a tenth of the display width, so a 1080 px wide
            // display gives a 108 by 108 px button.
            lp.width = getWindowManager().getDefaultDisplay().getWidth() / 10;
            lp.height = getWindowManager().getDefaultDisplay().getWidth() / 10;
            btnRight.setLayoutParams(lp);
            btnRight.setBackgroundResource(R.drawable.winscanner_titlebar_right_btn_bg);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToTreecode(rightTreecode);
                }
            });
        }
        ImageView bottomLine = (ImageView) vg.findViewById(R.id.bottom_line);
        bottomLine.setVisibility(View.GONE);
    }

    private void exitToMain() {
        NaviTreecodeJump ntj = new NaviTreecodeJump(this);
        ntj.toMainActivity(0);
    }

    /**
     * With scanning false the scan line is not restarted when its animation ends, and
     * clearScanLine stops the run in progress.
     */
    private void stopScanning() {
        Logger.debugObjects("", "stopScanning");
        scanning = false;
        clearScanLine();
    }

    /**
     * The 400 ms task sends "light" even if the sensor never reports, so camera start never waits
     * on the sensor alone; a device with no light sensor sends it at once and keeps the current
     * dimLight.
     */
    private void registerLightSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor != null) {
            SensorEventListener lightSensorListener = lightListener;
            lightListener.resetGuard();
            sensorManager.registerListener(lightSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            LightDelayTask lightDelayTask = new LightDelayTask(this);
            ThreadUtils.getMainHandler().postDelayed(lightDelayTask, 400L);
        } else {
            System.out.println("没有光传感器");
            scanFlow.signal("light");
        }
    }

    private void clearScanLine() {
        View line = findViewById(R.id.winscan_line);
        line.clearAnimation();
    }

    /**
     * The listener starts the same animation again when it ends, so the line loops for as long as
     * the activity is resumed and scanning.
     */
    private void startScanLine() {
        final View line = findViewById(R.id.winscan_line);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.winscanner_line_move);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (resumed && scanning)
                    line.startAnimation(animation);
            }
        });
        line.startAnimation(animation);
    }

    private void unregisterLightSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(lightListener);
    }

    /**
     * Holds the activity weakly so a pending delayed post does not keep a finished activity alive;
     * a cleared reference skips the signal.
     */
    static class LightDelayTask implements Runnable {
        private WeakReference<WinScannerActivityForAudiA3> activityRef;

        public LightDelayTask(WinScannerActivityForAudiA3 activity) {
            activityRef = new WeakReference<WinScannerActivityForAudiA3>(activity);
        }

        @Override
        public void run() {
            WinScannerActivityForAudiA3 activity = activityRef.get();
            if (activity != null) {
                activity.scanFlow.signal("light");
            }
        }
    }

    /**
     * The OK button and cancelling the dialog both use FinishListener.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.winscanner_app_name));
        builder.setMessage(getString(R.string.winscanner_msg_camera_framework_bug));
        builder.setPositiveButton(R.string.winscanner_camera_result_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }


    /**
     * Requests a frame only when the camera is open; from then on cameraCallback asks for each
     * next frame itself after a failed decode.
     */
    public void resumeScanning() {
        Logger.debugObjects("", "resumeScanning");
        scanning = true;
        resultHandled = false;
        startScanLine();
        if (cameraManager != null && cameraManager.isOpen()) {
            cameraManager.requestPreviewFrame();
        }
    }

    /**
     * Called after the background decode, possibly more than once per session; the resultHandled
     * check drops every call after the first. Result code 1 marks a camera scan, with the JPEG
     * thumbnail bytes under "bitmap". When scapeTreecode is set, the scanned content is not passed
     * on and only that treecode is jumped to.
     */
    void onScanResult(String content, byte[] bytes) {
        Logger.debugObjects(TAG, "Scan Result: " + content);

        if (resultHandled) {
            return;
        } else {
            resultHandled = true;
        }

        stopScanning();

        if (isFinishOnSuccess()) {
            if (TextUtils.isEmpty(scapeTreecode)) {
                Intent intent = new Intent();
                intent.putExtra("content", content);
                intent.putExtra("bitmap", bytes);
                setResult(1, intent);
                this.finish();
            } else {
                jumpToTreecode(scapeTreecode);
            }
        }
    }

    /**
     * Closes the driver and opens it again; any exception from opening is logged and shown as the
     * camera error dialog.
     */
    public void restartCamera(boolean openFlashLight) {
        stopCamera();

        try {
            openCamera(openFlashLight);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            showCameraError();
        }
    }


    public boolean isFinishOnSuccess() {
        return finishOnSuccess;
    }

    /**
     * Counts as previewing once the camera manager reports itself initialized, which the light
     * listener and surfaceChanged both check.
     */
    public boolean isPreviewing() {
        return cameraManager != null && cameraManager.isInitialized();
    }

    /**
     * The preview callback is cleared before closing so that no further frames are delivered to
     * the decoder.
     */
    public void stopCamera() {
        cameraManager.setPreviewCallback(null);
        cameraManager.closeDriver();
    }

    /**
     * Entry point for the dispatcher's ready listener; it opens the camera only when it is closed
     * and uses dimLight to decide the flash.
     */
    public void reopenCamera() {
        if (!cameraManager.isOpen()) {
            try {
                openCamera(dimLight);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                showCameraError();
            }
        }
    }

    public void refreshViewfinder() {
        viewfinderView.clearResultBitmap();
    }


    /**
     * OnCreate
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires requestFeature before setContentView, so this order must stay.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.winscanner_capture_for_audia3);

        context = this;
        if (getIntent() != null) {
            Bundle bundleData = getIntent().getBundleExtra("bundledata");
            if (bundleData != null) {
                String extraParamsJson = bundleData.getString("extra_params");
                parseParams(extraParamsJson);
            }
        }

        // All views, the decoder, the camera manager and scanFlow are set up only inside this
        // branch, so without extras they stay null and onResume and onPause skip their camera
        // work.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> scanFormatNames = (ArrayList<String>) extras.getSerializable("SCAN_FORMATS");
            finishOnSuccess = extras.getBoolean("scan.finishOnSuccess", true);
            for (String scanFormatName : scanFormatNames != null ? scanFormatNames : new ArrayList<String>()) {
                try {
                    // Unknown names are logged and skipped, so ["QR_CODE", "FOO"] yields the set
                    // {QR_CODE}.
                    scanFormats.add(BarcodeFormat.valueOf(scanFormatName));
                } catch (IllegalArgumentException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
            previewView = (SurfaceView) findViewById(R.id.preview_view);
            inputField = (EditText) findViewById(R.id.inputCode);


            Button lightBtn = (Button) findViewById(R.id.lightBtn);
            lightBtn.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onClick(View v) {
                    // Despite its id, this button submits the typed code, lowercased; result code
                    // 2 marks manual input and carries a bundled drawable as the bitmap.
                    String result = inputField.getText().toString().toLowerCase();
                    if (TextUtils.isEmpty(result)) {
                        ToastHelper.showMessage(context, getString(R.string.winscanner_please_input_mcode));
                    } else {
                        if (TextUtils.isEmpty(scapeTreecode)) {
                            Intent intent = new Intent();
                            intent.putExtra("content", result);
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.winscanner_scan_p);
                            intent.putExtra("bitmap", bm);
                            setResult(2, intent);
                            finish();
                        } else {
                            jumpToTreecode(scapeTreecode);
                        }
                    }
                }
            });

            scanFlow = new ScanEventDispatcher();
            // The camera is opened through the listener below, so this line decides which signals
            // gate it.
            scanFlow.expect("light", "resume", "surface");
            scanFlow.setListener(new ScanEventDispatcher.ScanListener() {
                @Override
                public void onReady(ScanEventDispatcher eventDispatcher) {
                    reopenCamera();
                }
            });

            decoder = new MultiFormatReader();
            ResultPointRecorder resultPointRecorder = new ResultPointRecorder(viewfinderView);
            EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            List<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
            if (scanFormats.size() > 0) {
                decodeFormats.addAll(scanFormats);
            }
            // An empty format list is passed when no formats were requested; the result point
            // callback feeds detected points to the viewfinder through ResultPointRecorder.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointRecorder);
            decoder.setHints(hints);

            cameraManager = new CameraManager(this);
            viewfinderView.setCameraManager(cameraManager);

            SurfaceHolder surfaceHolder = previewView.getHolder();
            // Registering this activity makes surfaceChanged and surfaceDestroyed drive the
            // "surface" signal and camera shutdown.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            initTitleBar();
        }
    }

    /**
     * onKeyDown listener
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and goes to the main screen without calling finish here, unlike
        // the title bar back button.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitToMain();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * OnPause
     */
    @Override
    protected void onPause() {
        // Resetting the dispatcher means "light", "resume" and "surface" must all arrive again
        // before reopenCamera runs after the next resume.
        resumed = false;
        if (scanFlow != null) {
            scanFlow.reset();
            stopCamera();
        }
        unregisterLightSensor();
        super.onPause();
    }

    /**
     * OnResume
     */
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        if (scanFlow == null)
            return;

        // The sensor is registered again on every resume, so a fresh light reading decides the
        // flash for each session.
        registerLightSensor();
        scanFlow.signal("resume");
        if (surfaceReady)
            scanFlow.signal("surface");
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // An initialized camera is restarted on the changed surface right away; otherwise the
        // change counts as the "surface" signal.
        surfaceReady = true;
        if (cameraManager.isInitialized()) {
            restartCamera(dimLight);
        } else {
            scanFlow.signal("surface");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Closing the camera here stops frames from being drawn on a surface that no longer
        // exists.
        surfaceReady = false;
        stopCamera();
    }


    /**
     * The alternate field lives in this single callback object, so it flips across successive
     * frames rather than within one frame.
     */
    private CameraManager.CameraPreviewCallback cameraCallback = new CameraManager.CameraPreviewCallback() {
        boolean alternate = true;

        @Override
        public void onPreviewFrame(final int x, final int y, final byte[] buffer) {
            // Decoding runs in doInBackground; onPostExecute then reports a match or requests one
            // more frame while the camera is still open, which keeps exactly one frame in flight.
            ThreadUtils.runAsync(new ThreadUtils.TaskCallback() {
                private boolean hasResult = false;

                public String resultText;
                public byte[] jpegBytes;

                @Override
                public void onPostExecute() {
                    if (hasResult) {
                        onScanResult(resultText, jpegBytes);
                    } else {
                        if (cameraManager != null && cameraManager.isOpen())
                            cameraManager.requestPreviewFrame();
                    }
                }

                @Override
                public void doInBackground() {
                    boolean hasQRCode = false;
                    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(buffer, x, y);
                    Result result = null;
                    if (source != null) {
                        // If any wanted format is in ScannerConfig.ALTERNATE_BINARIZER_FORMATS,
                        // frames alternate binarizers: frames 1, 3 and 5 use HybridBinarizer,
                        // frames 2 and 4 use GlobalHistogramBinarizer.
                        for (BarcodeFormat format : ScannerConfig.ALTERNATE_BINARIZER_FORMATS) {
                            if (scanFormats.contains(format)) {
                                hasQRCode = true;
                                break;
                            }
                        }
                        BinaryBitmap bitmap = null;
                        // switch binarizer on every frame while one of these formats is wanted
                        if (hasQRCode) {
                            if (alternate) {
                                bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
                            } else {
                                bitmap = new BinaryBitmap(new com.google.zxing.common.GlobalHistogramBinarizer(source));
                            }
                            alternate = !alternate;
                        } else {
                            bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
                        }

                        try {
                            // Uses the hints set once in onCreate; a ReaderException is logged and
                            // leaves result null, and reset clears decoder state before the next
                            // frame.
                            result = decoder.decodeWithState(bitmap);
                        } catch (ReaderException e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        } finally {
                            decoder.reset();
                        }
                    }

                    // A null luminance source or a failed decode leaves result null and hasResult
                    // false, so the next frame is requested.
                    boolean scanFormatsEmpty = (scanFormats.size() == 0);
                    hasResult = false;
                    if (result != null) {
                        BarcodeFormat resultFormat = result.getBarcodeFormat();
                        // With no requested formats any result matches; otherwise the result's
                        // format must be in scanFormats.
                        boolean matched = scanFormatsEmpty;
                        for (BarcodeFormat scanFormat : scanFormats) {
                            matched = scanFormat.equals(resultFormat) ? true : matched;
                        }
                        if (matched) {
                            resultText = result.getText();

                            // The luminance thumbnail is turned into an ARGB bitmap and compressed
                            // as JPEG at quality 50; these bytes are what onScanResult returns
                            // under "bitmap".
                            int[] pixels = source.renderThumbnail();
                            int width = source.getThumbnailWidth();
                            Bitmap resultBitmap = Bitmap.createBitmap(pixels, 0, width, width, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                            ByteArrayOutputStream jb = new ByteArrayOutputStream();
                            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 50, jb);
                            jpegBytes = jb.toByteArray();
                            hasResult = true;
                        }
                    }
                }
            });
        }
    };
}
