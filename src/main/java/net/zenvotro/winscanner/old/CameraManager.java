package net.zenvotro.winscanner.old;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winscanner.camera.ScanFrameProvider;

/**
 * Opens the back camera on a preview surface, hands single preview frames to a callback on
 * request, and knows where the scan frame lies on screen and in the preview. The screen is
 * portrait and the camera frames landscape, so the display is turned by 90 degrees and the frame
 * rect is turned back into preview coordinates. A failed auto focus is broadcast locally as
 * "auto focus failed".
 */
public final class CameraManager implements ScanFrameProvider {

    private static final String TAG = CameraManager.class.getSimpleName();

    /** Receives one preview frame: its size and its YUV data. */
    public interface CameraPreviewCallback {
        void onPreviewFrame(int width, int height, byte[] data);
    }

    private final Context context;
    private Camera camera;
    private boolean initialized;
    private boolean previewing;
    private boolean flashOn;
    private Point cameraResolution;
    private Point previewArea;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private volatile CameraPreviewCallback previewCallback;

    private final Camera.PreviewCallback frameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            CameraPreviewCallback callback = previewCallback;
            Point resolution = cameraResolution;
            if (callback != null && resolution != null && data != null) {
                callback.onPreviewFrame(resolution.x, resolution.y, data);
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (!success) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("auto focus failed"));
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    public boolean isOpen() {
        return camera != null;
    }

    /** True once the camera has been opened with a preview at least once. */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public boolean isFlashSupported() {
        if (camera != null) {
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void setPreviewCallback(CameraPreviewCallback callback) {
        this.previewCallback = callback;
    }

    /**
     * The size of the view that shows the preview, in dp. The scan frame is laid out in it instead
     * of the whole screen.
     */
    public void setPreviewArea(int widthDp, int heightDp) {
        float density = context.getResources().getDisplayMetrics().density;
        previewArea = new Point(Math.round(widthDp * density), Math.round(heightDp * density));
        framingRect = null;
        framingRectInPreview = null;
    }

    /**
     * Opens the camera on the view's surface and starts the preview, with the torch on when light
     * is asked for and the camera has one.
     *
     * @return the display rotation in degrees, or -1 when there is no camera
     */
    public int openDriver(boolean light, SurfaceView surfaceView) throws IOException {
        if (camera == null) {
            Camera opened = Camera.open();
            if (opened == null) {
                return -1;
            }
            camera = opened;
        }
        camera.setPreviewDisplay(surfaceView.getHolder());

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = findPreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        flashOn = light && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        boolean autoFocus = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if (autoFocus) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        cameraResolution = previewSize != null ? new Point(previewSize.width, previewSize.height) : null;
        framingRect = null;
        framingRectInPreview = null;

        int rotation = 90;
        camera.setDisplayOrientation(rotation);
        camera.startPreview();
        previewing = true;
        initialized = true;
        if (autoFocus) {
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        return rotation;
    }

    public void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
        flashOn = false;
        framingRect = null;
        framingRectInPreview = null;
    }

    /** Asks for the next preview frame; it goes to the preview callback once. */
    public void requestPreviewFrame() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(frameCallback);
        }
    }

    @Override
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point area = getArea();
            // A square of three fifths of the shorter side, in the middle.
            int side = Math.min(area.x, area.y) * 3 / 5;
            int left = (area.x - side) / 2;
            int top = (area.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    @Override
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            Point resolution = cameraResolution;
            if (frame == null || resolution == null) {
                return null;
            }
            Point area = getArea();
            Rect rect;
            if (area.y > area.x && resolution.x > resolution.y) {
                // portrait screen over landscape frames: the screen's y runs along the frame's x
                rect = new Rect(frame.top * resolution.x / area.y, frame.left * resolution.y / area.x,
                        frame.bottom * resolution.x / area.y, frame.right * resolution.y / area.x);
            } else {
                rect = new Rect(frame.left * resolution.x / area.x, frame.top * resolution.y / area.y,
                        frame.right * resolution.x / area.x, frame.bottom * resolution.y / area.y);
            }
            rect.intersect(0, 0, resolution.x, resolution.y);
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /** The frame's part of a preview frame, for the decoder. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null || rect.isEmpty()) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(),
                rect.height(), false);
    }

    private Point getArea() {
        if (previewArea != null && previewArea.x > 0 && previewArea.y > 0) {
            return previewArea;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** The supported preview size closest in pixel count to the screen's. */
    private Camera.Size findPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        long screenPixels = (long) dm.widthPixels * dm.heightPixels;
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width * size.height - screenPixels);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
