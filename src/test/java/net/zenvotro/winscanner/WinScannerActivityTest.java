/*
 * Starts WinScannerActivity through WinScannerHelper.getIntent with a chosen list of code formats.
 * It feeds built YUV preview frames to Robolectric's shadow camera and checks whether the activity
 * finishes with the decoded text. setUp pauses Choreographer frames, so time moves only when step
 * idles the main looper by 20 ms; startScanner must call surfaceChanged and step before the camera
 * is open. frameWithQrCode paints a QR code into the camera manager's framing rect, and
 * waitForFinish alternates steps with short sleeps so a decode on another thread can post its
 * result. The tests cover a QR code with and without a format list, a blank frame followed by a
 * code, and a format list that leaves QR out.
 */
package net.zenvotro.winscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scanning: the scanner screen that WinScannerHelper starts opens the camera, decodes preview
 * frames with ZXing and hands the code back as the activity result and the scan-result broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WinScannerActivityTest {

    /**
     * The text encoded into every test frame and expected back as the scan result.
     */
    private static final String CODE = "http://example.com/member/card?id=4711";

    @Before
    public void setUp() {
        // the scan line animates for ever: frames only as the test moves the clock (step)
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the scanner as the app does, for the given code formats (null: no list), with its surface ready. */
    private WinScannerActivity startScanner(String... formats) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterSettings settings = new AdapterSettings();
        settings.enabled = true;
        settings.appName = "Put the code in the frame";
        settings.logEnabled = true;
        settings.sandbox = true;
        // A null formats array leaves channels null instead of an empty list.
        // withoutAFormatListAnyCodeIsTaken passes null to reach that case.
        settings.channels = formats == null ? null : new ArrayList<String>(Arrays.asList(formats));
        Intent intent = WinScannerHelper.getIntent(host, settings, 2);

        WinScannerActivity scanner = Robolectric.buildActivity(WinScannerActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
        // Robolectric makes no real surface, so the surface callback is called by hand with a
        // 480x640 RGBX size. The assertion below checks that the camera is open after one step.
        scanner.surfaceChanged(preview.getHolder(), PixelFormat.RGBX_8888, 480, 640);
        step();
        assertTrue("camera not opened", scanner.cameraManager.isOpen());
        return scanner;
    }

    /** A YUV preview frame with the QR code of text drawn over the scan frame. */
    private byte[] frameWithQrCode(WinScannerActivity scanner, Camera.Size size, String text) throws Exception {
        // YUV 4:2:0 layout: width*height luma bytes followed by half as many chroma bytes. For
        // example, 640x480 gives 460800 bytes, of which the first 307200 are luma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 makes the luma mid grey and leaves the chroma neutral.
        Arrays.fill(frame, (byte) 128);
        Rect rect = scanner.cameraManager.getFramingRectInPreview();
        // Only luma bytes are written, at index y*width+x. The framing rect becomes white, which
        // gives the code a light background and quiet zone against the grey.
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                frame[y * size.width + x] = (byte) 255;
            }
        }
        // The smaller side of the rect, so the square matrix fits inside it. QRCodeWriter scales
        // the code, margin included, to side by side.
        int side = Math.min(rect.width(), rect.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules become luma 0, placed from the rect's top-left corner.
                    frame[(rect.top + y) * size.width + rect.left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Lets 20 ms of the main thread's time pass (frames, posted results). */
    private static void step() {
        // Advances the paused main looper clock by 20 ms and runs the tasks that fall due, frame
        // callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private Camera camera(WinScannerActivity scanner) {
        // Reads the field named camera from cameraManager by reflection, to reach its shadow.
        return ReflectionHelpers.getField(scanner.cameraManager, "camera");
    }

    private void waitForFinish(Activity activity) throws InterruptedException {
        // Caps the wait at 10 s of real time and returns quietly on timeout, so each caller
        // asserts afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            step();
            Thread.sleep(10);
        }
    }

    @Test
    public void aQrCodeInTheFrameIsReturnedAndBroadcast() throws Exception {
        WinScannerActivity scanner = startScanner("QR_CODE");
        Camera camera = camera(scanner);

        // The frame is built at the camera's own preview size, so its byte layout matches what the
        // preview callback decodes.
        shadowOf(camera).invokePreviewCallback(frameWithQrCode(scanner, camera.getParameters().getPreviewSize(), CODE));
        waitForFinish(scanner);

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(CODE, WinScannerHelper.getScanResult(result));
        // Besides the text, the result carries a non-empty byte array under bitmap.
        assertTrue(result.getByteArrayExtra("bitmap").length > 0);

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, so broadcasts sent earlier in the run do not
        // matter.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("net.zenvotro.scan.result", broadcast.getAction());
        assertEquals(CODE, broadcast.getStringExtra("content"));
    }

    @Test
    public void withoutAFormatListAnyCodeIsTaken() throws Exception {
        WinScannerActivity scanner = startScanner((String[]) null);
        Camera camera = camera(scanner);

        shadowOf(camera).invokePreviewCallback(frameWithQrCode(scanner, camera.getParameters().getPreviewSize(), CODE));
        waitForFinish(scanner);

        assertEquals(CODE, WinScannerHelper.getScanResult(shadowOf(scanner).getResultIntent()));
    }

    @Test
    public void aFrameWithoutACodeKeepsScanning() throws Exception {
        WinScannerActivity scanner = startScanner("QR_CODE");
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame of zero bytes, with no code in it.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // 20 rounds of 20 ms looper time plus sleeps give the blank frame's decode time to finish.
        // The activity must still be open afterwards.
        for (int i = 0; i < 20; i++) {
            step();
            Thread.sleep(10);
        }
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frameWithQrCode(scanner, size, CODE));
        waitForFinish(scanner);

        // Here the text is read straight from the result's content extra.
        assertEquals(CODE, shadowOf(scanner).getResultIntent().getStringExtra("content"));
    }

    @Test
    public void aCodeOfAFormatNotAskedForIsNotTaken() throws Exception {
        WinScannerActivity scanner = startScanner("EAN_13");
        Camera camera = camera(scanner);

        shadowOf(camera).invokePreviewCallback(frameWithQrCode(scanner, camera.getParameters().getPreviewSize(), CODE));
        // A fixed second of stepping instead of waitForFinish, since passing here means nothing
        // happens.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(10);
        }

        assertFalse(scanner.isFinishing());
        // RESULT_CANCELED is an activity's result code when setResult was never called.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
