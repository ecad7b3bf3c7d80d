/*
 * Drives one scan from the back camera to a returned result. The camera opens only once the
 * preview surface exists and the activity is resumed. Each frame is requested singly and decoded
 * off the main thread. A frame with no code asks for the next one, so frames form a chain, and the
 * first decoded code is returned before the activity finishes. Pausing or losing the surface
 * closes the camera, which ends the chain.
 */
package net.zenvotro.winscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winscanner.old.CameraManager;
import net.zenvotro.winscanner.old.ResultPointRecorder;
import net.zenvotro.winscanner.result.ActionFactory;
import net.zenvotro.winscanner.result.ResultAction;

/**
 * Scanner screen started by WinScannerHelper.getIntent2015. It decodes the formats named in the
 * comma-separated SCAN_FORMATS extra (all formats when empty), shows PROMPT_MESSAGE under the
 * preview and scanner_titlebar_text as the title, and returns the first code as "content" and
 * "SCAN_RESULT". The decoded result also gets its ResultAction.
 */
public final class WinScannerActivity2015 extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = WinScannerActivity2015.class.getSimpleName();

    private CameraManager cameraManager;
    private MultiFormatReader reader;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    /**
     * This flag is set by the surface callbacks. onResume opens the camera only when it is true,
     * because openDriver needs the surface's holder.
     */
    private boolean surfaceReady = false;
    /**
     * Only the first result is handled, even if a second decode finishes before the activity is
     * gone. The flag is cleared again whenever the camera opens.
     */
    private volatile boolean resultHandled = false;
    private ResultAction resultAction;

    private CameraManager.CameraPreviewCallback previewCallback = new CameraManager.CameraPreviewCallback() {
        @Override
        public void onPreviewFrame(final int width, final int height, final byte[] data) {
            // Decoding runs in the background. The next frame is requested only in onPostExecute,
            // so at most one frame is decoded at a time.
            ThreadUtils.runAsync(new ThreadUtils.TaskCallback() {
                private Result result;

                @Override
                public void doInBackground() {
                    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
                    try {
                        result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                    } catch (ReaderException e) {
                        // no code in this frame
                    } finally {
                        // The reader is reset in finally, so state kept by decodeWithState is
                        // cleared for the next frame, whether or not a code was found.
                        reader.reset();
                    }
                }

                @Override
                public void onPostExecute() {
                    if (result != null) {
                        handleResult(result);
                    } else if (cameraManager.isOpen()) {
                        cameraManager.requestPreviewFrame();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature has to come before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.winscanner_capture);

        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(intent.getStringExtra("scanner_titlebar_text"));
        ((TextView) findViewById(R.id.scanTip)).setText(intent.getStringExtra("PROMPT_MESSAGE"));
        // The light button is hidden, and openCamera opens the driver with light set to false.
        findViewById(R.id.lightBtn).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        String formatNames = intent.getStringExtra("SCAN_FORMATS");
        if (!TextUtils.isEmpty(formatNames)) {
            for (String name : formatNames.split(",")) {
                try {
                    // Unknown names are logged and skipped: "QR_CODE, FOO" gives [QR_CODE]. If
                    // none is valid, the list stays empty and no format hint is set.
                    formats.add(BarcodeFormat.valueOf(name.trim()));
                } catch (IllegalArgumentException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (!formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointRecorder(viewfinderView));
        reader = new MultiFormatReader();
        reader.setHints(hints);

        cameraManager = new CameraManager(this);
        viewfinderView.setCameraManager(cameraManager);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceReady) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        // Both surfaceCreated and onResume can call this method, so a camera that is already open
        // is left as it is.
        if (cameraManager.isOpen()) {
            return;
        }
        resultHandled = false;
        cameraManager.setPreviewCallback(previewCallback);
        viewfinderView.clearResultBitmap();
        try {
            // -1 means no camera could be opened, and the screen closes.
            if (cameraManager.openDriver(false, surfaceView) == -1) {
                finish();
                return;
            }
            cameraManager.requestPreviewFrame();
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            finish();
        }
    }

    private void closeCamera() {
        // The callback is cleared first, so a frame that arrives while the camera is closing is
        // dropped.
        cameraManager.setPreviewCallback(null);
        cameraManager.closeDriver();
    }

    void handleResult(Result rawResult) {
        if (resultHandled) {
            return;
        }
        resultHandled = true;
        resultAction = ActionFactory.createAction(this, rawResult);
        Intent data = new Intent();
        data.putExtra("content", rawResult.getText());
        data.putExtra("SCAN_RESULT", rawResult.getText());
        // The format is passed by its enum name, e.g. "QR_CODE".
        data.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Once the surface is gone, onResume waits for surfaceCreated before it opens the camera
        // again.
        surfaceReady = false;
        closeCamera();
    }
}
