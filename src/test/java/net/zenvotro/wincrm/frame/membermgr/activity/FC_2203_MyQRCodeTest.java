/*
 * Logs in against a StubServer, opens the QR screen with the tree and page codes a member node
 * passes, waits for the image to be drawn, and decodes it with ZXing. The decoded text must be a
 * MECARD carrying the member's phone, email and name, which ties what the screen draws to the
 * signed-in user's record. setUp resets the user and account singletons so the login inside the
 * test is a fresh one.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * My QR code: the screen draws a code that a scanner reads as the signed-in member's card.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2203_MyQRCodeTest {

    /** The application, the login store and the QR encoder, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class, net.zenvotro.winscanner.encode.QRCodeEncoder.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theCodeReadsAsTheMembersCard() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        Bundle node = new Bundle();
        node.putString("treecode", "member");
        node.putString("fccode", "FC_2203");
        Intent intent = new Intent(app, FC_2203_MyQRCode.class);
        intent.putExtra("bundledata", node);
        FC_2203_MyQRCode screen = Robolectric.buildActivity(FC_2203_MyQRCode.class, intent).setup().get();

        final ImageView qr = (ImageView) screen.findViewById(R.id.act_mmbr_fc_2202_qr);
        // The image appears only after setup() returns, so the test polls until the ImageView
        // holds a BitmapDrawable.
        Jobs.until("no code drawn", new Jobs.Condition() {
            public boolean holds() {
                return qr.getDrawable() instanceof BitmapDrawable;
            }
        });

        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with the width as stride, which is
        // the layout RGBLuminanceSource takes.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns luminance into black and white before QRCodeReader decodes. decode
        // throws if it finds no code, which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The decoded text is used as the failure message, so a mismatch shows what the code
        // actually held.
        assertTrue(text, text.startsWith("MECARD:"));
        assertTrue(text, text.contains("TEL:13800000000;"));
        assertTrue(text, text.contains("EMAIL:demo@example.com;"));
        assertTrue(text, text.contains("N:13800000000;"));
    }
}
