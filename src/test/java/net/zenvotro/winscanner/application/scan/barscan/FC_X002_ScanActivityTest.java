/*
 * Walks the scan page from the home navigation tree to the product page or the not-found page,
 * against a StubServer whose CrmData the test reads to check the member's points. setUp starts the
 * server, clears the UserManager and WinAccountManager instance fields by reflection, and calls
 * Jobs.runningTask; tearDown stops the server. openScanPage runs NaviEngine.doAction on the home
 * and home_scan nodes and builds the activity that starts. scan drives WinScannerActivity2015 with
 * a Code 128 frame and returns its result, which the test hands back to the page with
 * receiveResult. nextScreen then waits for the page's next screen. The second test types a code
 * instead of scanning.
 */
package net.zenvotro.winscanner.application.scan.barscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.CrmData;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.winscanner.R;
import net.zenvotro.winscanner.WinScannerActivity2015;
import net.zenvotro.winscanner.old.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scanning a product code: Home > Scan opens the scan page; a code the scanner decodes
 * from the camera shows its product page and earns the member its points; a code the server doesn't know shows the
 * not-found page.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_X002_ScanActivityTest {

    /** Found by name only (manifest, login store): named so they are built. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clearing the instance fields makes getInstance build fresh objects for this test's
        // application, instead of keeping the user of an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps Home > Scan as the home grid does and opens the scan page. */
    private FC_X002_ScanActivity openScanPage() throws InterruptedException {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // home_scan is the seeded tree node under home whose fc is FC_X002_SCAN. The started
        // intent is then read back from the home activity's shadow.
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_scan"), home, null, null);
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(FC_X002_ScanActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(FC_X002_ScanActivity.class, opened).setup().get();
    }

    /** The next screen the page opens, once the server has answered. */
    private static Intent nextScreen(Activity page) throws InterruptedException {
        Intent next = null;
        // A 20 s cap on the wait. Each pass idles the main looper by 100 ms, sleeps, then polls
        // for a started activity; if none comes, assertNotNull fails with its message.
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            // getNextStartedActivity removes the intent it returns, so each poll sees only starts
            // not yet read.
            next = Shadows.shadowOf(page).getNextStartedActivity();
        }
        assertNotNull("no screen opened", next);
        return next;
    }

    /** Runs the scanner the page started on a camera frame showing code as a Code 128 bar code. */
    private static Intent scan(Intent intent, String code) throws Exception {
        WinScannerActivity2015 scanner = Robolectric.buildActivity(WinScannerActivity2015.class, intent).setup().get();
        // The camera manager and its camera are private fields, read by reflection.
        CameraManager cameraManager = ReflectionHelpers.getField(scanner, "cameraManager");
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = cameraManager.getFramingRectInPreview();

        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The whole frame is made white, so the black bars stand out wherever the decoder looks.
        Arrays.fill(frame, (byte) 255);
        // Code128Writer stretches the bars to the rect's width and height, and they are drawn from
        // the rect's top-left corner.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, rect.width(), rect.height());
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame[(rect.top + y) * size.width + rect.left + x] = 0;
                }
            }
        }
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        long end = System.currentTimeMillis() + 10000;
        while (!scanner.isFinishing() && System.currentTimeMillis() < end) {
            // Jobs.idle(0) serves as the wait step, with a 10 s cap. A timeout shows up as the
            // RESULT_OK assertion failing.
            Jobs.idle(0);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(scanner).getResultCode());
        return Shadows.shadowOf(scanner).getResultIntent();
    }

    @Test
    public void aScannedProductCodeShowsTheProductAndAddsPoints() throws Exception {
        // The seeded demo member's mobile and password. The assertion below makes sure a user is
        // set before anything is scanned.
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        CrmData.User member = server.getData().findUser("13800000000");
        // The points are read from the server's own User object, so the later assertion sees
        // whatever the server changed on it.
        int before = member.points;
        FC_X002_ScanActivity page = openScanPage();

        page.findViewById(R.id.scan_bar).performClick();
        Intent scanner = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(WinScannerActivity2015.class.getName(), scanner.getComponent().getClassName());
        // receiveResult delivers the scanner's result intent to the page as if the scanner had
        // returned it.
        Shadows.shadowOf(page).receiveResult(scanner, Activity.RESULT_OK, scan(scanner, "690000000001"));

        Intent info = nextScreen(page);
        assertEquals(FC_3140_ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        Activity product = Robolectric.buildActivity(FC_3140_ProductInfoActivity.class, info).setup().get();
        // 690000000001 is the seeded barcode of P1 ("69000000000" + 1), whose name is Product 1.
        assertEquals("Product 1", ((TextView) product.findViewById(R.id.product_name)).getText().toString());
        assertEquals("Description of product 1", ((TextView) product.findViewById(R.id.product_descr)).getText().toString());
        // P1's point value is 5 (5 * i with i = 1), so the demo member's 120 seeded points become
        // 125.
        assertEquals(before + 5, member.points);
    }

    @Test
    public void anUnknownCodeShowsTheNotFoundPage() throws Exception {
        FC_X002_ScanActivity page = openScanPage();

        ((EditText) page.findViewById(R.id.bar_code_edit)).setText("123456");
        // No seeded product has 123456 as its barcode, so the query is expected to end on the
        // not-found page.
        page.findViewById(R.id.query_btn).performClick();

        Intent error = nextScreen(page);
        assertEquals(ProductInfoErrorActivity.class.getName(), error.getComponent().getClassName());
        Activity notFound = Robolectric.buildActivity(ProductInfoErrorActivity.class, error).setup().get();
        // The message is compared with the winscanner_notfound resource string, not a literal, so
        // it matches whatever that resource holds.
        assertEquals(notFound.getString(R.string.winscanner_notfound),
                ((TextView) notFound.findViewById(R.id.message_txt)).getText().toString());
    }
}
