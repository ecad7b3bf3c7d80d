/*
 * Drives Share.startShare and ShareController against the ShareSDK classes on the test classpath,
 * and records what each caller's ShareCallback receives. The tests cover reporting to the caller,
 * the Wechat install check and dropping earlier callbacks. They also cover the text built for each
 * platform in onShare. Each result arrives only after the main looper is idled, so every test
 * idles it after starting a share.
 */
package net.zenvotro.sharedsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import cn.sharesdk.framework.Platform;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sharing: a screen calls Share.startShare, ShareController drives the ShareSDK one-key share and
 * the SDK's result comes back to the caller's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareControllerTest {

    /**
     * The Robolectric application passed as the context of every share.
     */
    private Application app;

    /** What one caller's callback got. */
    private static class Results implements ShareCallback {
        final List<String> got = new ArrayList<String>();

        @Override
        public void onShareResult(String from, MsgType result) {
            // Records each result as "from:result", so a whole run compares as one list string
            // such as "[Wechat:SHARE_SUCCESS]".
            got.add(from + ":" + result);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void shareToAPlatformReportsSuccessToTheCaller() {
        ShareContent content = new ShareContent();
        content.setTitle("Spring offer");
        content.setUrl("http://example.com/offer");
        // The link value is the platform the result is reported from, as the expected
        // "ShortMessage:SHARE_SUCCESS" shows.
        content.setLink("ShortMessage");
        Results results = new Results();

        Share.startShare(app, content, results);
        // The result is posted to the main looper, so the callback has not run before this idle.
        ShadowLooper.idleMainLooper();

        assertEquals("[ShortMessage:SHARE_SUCCESS]", results.got.toString());
    }

    @Test
    public void wechatShareTellsWhetherWechatIsInstalled() {
        Results results = new Results();
        // Passing a plain string instead of ShareContent leads to the Wechat path, and with no
        // Wechat package installed the caller gets WECHAT_UNINSTALL.
        Share.startShare(app, "no platform chosen", results);
        ShadowLooper.idleMainLooper();
        assertEquals("[Wechat:WECHAT_UNINSTALL]", results.got.toString());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // After this package is registered with the shadow package manager, the same call reports
        // success.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        Results again = new Results();
        Share.startShare(app, "no platform chosen", again);
        ShadowLooper.idleMainLooper();
        assertEquals("[Wechat:SHARE_SUCCESS]", again.got.toString());
    }

    @Test
    public void aNewShareOrRemovalStopsEarlierCallbacks() {
        Results first = new Results();
        Results second = new Results();
        Share.startShare(app, "first", first);
        ShadowLooper.idleMainLooper();
        Share.startShare(app, "second", second);
        ShadowLooper.idleMainLooper();
        // Each caller got exactly one result, so the second share's result did not also reach the
        // first callback.
        assertEquals(1, first.got.size());
        assertEquals(1, second.got.size());

        Share.removeListener(second);
        // Notifying directly after removal must add nothing to the removed callback.
        ShareController.getInstance().notifyResultListeners("QQ", MsgType.SHARE_SUCCESS);
        assertEquals(1, second.got.size());
    }

    @Test
    public void smsTextCarriesTheLinkOtherPlatformsDoNot() {
        ShareController controller = ShareController.getInstance();
        // The controller is a singleton, so earlier tests' text and URL are cleared before setting
        // new ones.
        controller.reset();
        controller.setText("Hi");
        controller.setUrl("http://example.com/x");

        Platform.ShareParams sms = new Platform.ShareParams();
        sms.setText("Hi");
        controller.onShare(new Platform("ShortMessage"), sms);
        assertEquals("Hi http://example.com/x", sms.getText());

        Platform.ShareParams wechat = new Platform.ShareParams();
        wechat.setText("Hi");
        controller.onShare(new Platform("Wechat"), wechat);
        // Any other platform keeps the text unchanged.
        assertEquals("Hi", wechat.getText());
    }
}
