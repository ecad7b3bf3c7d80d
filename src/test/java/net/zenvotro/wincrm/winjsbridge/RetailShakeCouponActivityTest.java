package net.zenvotro.wincrm.winjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Home &gt; Shake for a coupon: the member shakes the phone, the coupon drawn is shown in the result
 * dialog's web view, and a tap on that web view loads the coupon page again after it failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetailShakeCouponActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void tap(BridgeWebView webView) {
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Opens Home &gt; Shake for a coupon, and the member shakes the phone once the shake is on. */
    private Activity openAndShake() throws Exception {
        // the phone's accelerometer, which the screen listens to for the shake
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = Shadows.shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // the shake's sound plays
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource sound) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_shake"), host, null, null);
        final Activity screen = Jobs.open(Shadows.shadowOf(host).getNextStartedActivity());
        Jobs.until("the shake is not on", new Jobs.Condition() {
            public boolean holds() {
                return ReflectionHelpers.getField(screen, "hasCouponData");
            }
        });
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 0f}).build());
        Thread.sleep(150);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {100f, 0f, 0f}).build());
        return screen;
    }

    @Test
    public void aTapReloadsTheCouponPageOnlyWhileItFailed() throws Exception {
        assertEquals(0, Jobs.login(app, "13800000000", "123456", 0));
        // the coupon drawn shows its page
        Activity screen = openAndShake();
        final BridgeWebView webView = ReflectionHelpers.getField(screen, "couponWebView");
        final ShadowWebView shadow = Shadows.shadowOf(webView);
        Jobs.until("no coupon page", new Jobs.Condition() {
            public boolean holds() {
                return "file:///android_asset/web/offers.html".equals(shadow.getLastLoadedUrl());
            }
        });

        // the page fails to load; a tap loads it again
        WebViewClient client = shadow.getWebViewClient();
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "file:///android_asset/web/offers.html");
        tap(webView);
        assertEquals("file:///android_asset/web/offers.html", shadow.getLastLoadedUrl());

        // now it loads fine (the bridge's script goes in last); a tap on it is a tap on the page
        client.onPageFinished(webView, "file:///android_asset/web/offers.html");
        String loaded = shadow.getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("javascript:"));
        tap(webView);
        assertEquals(loaded, shadow.getLastLoadedUrl());
    }

    @Test
    public void aSignedOutMemberWhoShakesIsToldToLogIn() throws Exception {
        // no member is signed in (the user info on the device outlives a test)
        UserManager.getInstance(app).logout(app);
        Activity screen = openAndShake();
        final TextView info = ReflectionHelpers.getField(screen, "infoText");
        Jobs.until("no answer to the shake", new Jobs.Condition() {
            public boolean holds() {
                return info.isShown();
            }
        });
        assertEquals("Please log in first", info.getText().toString());
    }
}
