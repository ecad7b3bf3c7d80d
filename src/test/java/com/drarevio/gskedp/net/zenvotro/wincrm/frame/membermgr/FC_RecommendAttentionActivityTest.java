/*
 * Checks that FC_RecommendAttentionActivity, opened from NaviEngine's member_recommend node, gets
 * a QR image URL from the StubServer and that the image encodes the signed-in member. The test
 * polls the page's private qrImageUrl field and downloads the image with ImageIO. It then decodes
 * the image with ZXing's QRCodeReader and compares the text with the current user's customer id.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Campaigns: Me > Recommend us (FC_RecommendAttention) shows the member's recommendation QR code,
 * an image the server draws for the member (887).
 */
@RunWith(RobolectricTestRunner.class)
public class FC_RecommendAttentionActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheMembersQrCode() throws Exception {
        // a signed-in member (the list request names the customer)
        Jobs.login(app, "13800000000", "123456", 0);
        TreeItem member = Jobs.node(app, "member");
        TreeItem recommend = Jobs.node(app, "member_recommend");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(member, recommend, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_RecommendAttentionActivity.class.getName(), opened.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(FC_RecommendAttentionActivity.class, opened).setup().get();
        // The URL is set only after the page's request returns, so this polls for up to 20
        // seconds; if the URL never arrives, assertNotNull below fails.
        long end = System.currentTimeMillis() + 20000;
        while (ReflectionHelpers.getField(page, "qrImageUrl") == null && System.currentTimeMillis() < end) {
            Jobs.idle(20);
        }
        String url = ReflectionHelpers.getField(page, "qrImageUrl");
        assertNotNull(url);
        // the image shown is the QR code of the member
        BufferedImage image = ImageIO.read(new URL(url));
        // Packs every pixel as an ARGB int, row by row with a stride equal to the width, which is
        // the layout RGBLuminanceSource takes.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // HybridBinarizer turns luminance into black and white; decode throws when it finds no QR
        // code, which fails the test.
        Result code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
        // The expected text is built from the current user's customer id, so it matches whichever
        // member the login produced.
        assertEquals("crm://member/" + UserManager.getInstance(app).getCurrentUser().getCustomerId(), code.getText());
    }
}
