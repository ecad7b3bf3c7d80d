package net.zenvotro.wincrm.winjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;
import net.zenvotro.winwebaction.webaction.getAppVersion;
import net.zenvotro.winwebaction.webaction.setValueForKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Web pages and the JS bridge: a page in the bridge web view names the actions it uses,
 * then calls one; the screen loads net.zenvotro.winwebaction.webaction.&lt;name&gt; and answers the page.
 * The page's side of the bridge is played here through the yy:// urls its script would load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeWebViewContentActivityTest {

    /**
     * The app's build compiles every web action; the test runner compiles only the classes a test
     * names, so the actions the page calls by name are named here.
     */
    static final Class<?>[] WEB_ACTIONS = {setValueForKey.class, getAppVersion.class};

    private BridgewebContent page;

    /** The screen with its web view as a page sees it. */
    private static class BridgewebContent {
        BridgeWebViewContentActivity activity;
        BridgeWebView webView;
        WebViewClient client;
        ShadowWebView shadow;

        String lastScript() {
            return shadow.getLastLoadedUrl();
        }

        /** The page's script: the message queue is fetched and answered with these messages. */
        void pageSends(String messagesJson) {
            client.shouldOverrideUrlLoading(webView, "yy://__QUEUE_MESSAGE__/");
            assertEquals("javascript:WebViewJavascriptBridge._fetchQueue();", lastScript());
            client.shouldOverrideUrlLoading(webView, "yy://return/_fetchQueue/" + messagesJson);
            ShadowLooper.idleMainLooper();
        }
    }

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // what WinCRMApp does at start for the network layer
        AppContext.init(RuntimeEnvironment.getApplication());
        ErrorCodeManager.getInstance().init(RuntimeEnvironment.getApplication());
        ChannelConfig.init(RuntimeEnvironment.getApplication());
        RequestManager.init(RuntimeEnvironment.getApplication());
        // what WinCRMApp does at start for the image loader the screens use
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        // the app is the top task, as when the user opens the screen
        Jobs.runningTask(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridgeWebViewContentActivity.class);
        Bundle node = new Bundle();
        node.putString("treecode", "home_articles");
        node.putString("title", "Articles");
        intent.putExtra("bundledata", node);
        intent.putExtra("islocal", true);
        intent.putExtra("contenttitle", "Health article");
        intent.putExtra("contentarticle", "<p>bridge page</p>");
        page = new BridgewebContent();
        page.activity = Robolectric.buildActivity(BridgeWebViewContentActivity.class, intent).setup().get();
        // the tree node comes from the server; then the screen shows its title bar with the content title
        final TitleBarView title = (TitleBarView) page.activity.findViewById(R.id.title_bar);
        Jobs.until("content title not shown", new Jobs.Condition() {
            public boolean holds() {
                return "Health article".equals(title.getCenterTitle());
            }
        });
        page.webView = (BridgeWebView) page.activity.findViewById(R.id.webView);
        page.shadow = Shadows.shadowOf(page.webView);
        page.client = page.shadow.getWebViewClient();
        // the page has loaded: the native side's queued call goes out
        page.client.onPageFinished(page.webView, "about:blank");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The native side asked the page for its interface list; the page answers it. */
    private void pageDeclares(String names) {
        String script = page.lastScript();
        assertTrue(script, script.startsWith("javascript:WebViewJavascriptBridge._handleMessageFromNative("));
        assertTrue(script, script.contains("getInterfaceInfo"));
        Matcher m = Pattern.compile("(JAVA_CB_[0-9_]+)").matcher(script);
        assertTrue(script, m.find());
        page.pageSends("[{\"responseId\":\"" + m.group(1) + "\",\"responseData\":\"{\\\"interfaceinfo\\\":" + names + "}\"}]");
    }

    @Test
    public void pageCallsAWebActionByNameAndGetsItsAnswer() {
        pageDeclares("[\\\"setValueForKey\\\",\\\"getAppVersion\\\"]");

        page.pageSends("[{\"handlerName\":\"setValueForKey\",\"callbackId\":\"cb_1\","
                + "\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"favCity\\\",\\\"Shanghai\\\"]}\"}]");
        assertEquals("Shanghai", Preferences.getString(page.activity, "favCity"));
        String answer = page.lastScript();
        assertTrue(answer, answer.contains("cb_1") && answer.contains("Shanghai"));
        TitleBarView title = (TitleBarView) page.activity.findViewById(R.id.title_bar);
        assertEquals("Shanghai", title.getCenterTitle());

        page.pageSends("[{\"handlerName\":\"getAppVersion\",\"callbackId\":\"cb_2\","
                + "\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"v\\\",\\\"Version\\\"]}\"}]");
        answer = page.lastScript();
        assertNotNull(AppUtils.getVersionName(page.activity));
        assertTrue(answer, answer.contains("cb_2") && answer.contains(AppUtils.getVersionName(page.activity)));
    }

    @Test
    public void undeclaredOrUnknownActionsGetNoAnswer() {
        pageDeclares("[\\\"noSuchAction\\\"]");

        // declared, but no web action has that name
        page.pageSends("[{\"handlerName\":\"noSuchAction\",\"callbackId\":\"cb_3\","
                + "\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"a\\\",\\\"b\\\"]}\"}]");
        // a real action the page did not declare
        page.pageSends("[{\"handlerName\":\"setValueForKey\",\"callbackId\":\"cb_4\","
                + "\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"favCity\\\",\\\"Beijing\\\"]}\"}]");
        assertTrue(page.lastScript().startsWith("javascript:WebViewJavascriptBridge._fetchQueue"));
        assertTrue(!page.lastScript().contains("cb_3") && !page.lastScript().contains("cb_4"));
        assertEquals(null, Preferences.getString(page.activity, "favCity"));
    }

    @Test
    public void aRepeatedAnswerIsIgnoredAndThePageGoesOn() {
        Matcher asked = Pattern.compile("(JAVA_CB_[0-9_]+)").matcher(page.lastScript());
        assertTrue(page.lastScript(), asked.find());
        pageDeclares("[\\\"getAppVersion\\\"]");

        // the page answers the same call again, then calls an action
        page.pageSends("[{\"responseId\":\"" + asked.group(1) + "\",\"responseData\":\"{\\\"interfaceinfo\\\":[]}\"},"
                + "{\"handlerName\":\"getAppVersion\",\"callbackId\":\"cb_5\","
                + "\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"v\\\",\\\"Version\\\"]}\"}]");
        String answer = page.lastScript();
        assertTrue(answer, answer.contains("cb_5") && answer.contains(AppUtils.getVersionName(page.activity)));
    }

    @Test
    public void aCallFromABackgroundThreadReachesThePage() throws Exception {
        // the page has finished loading; a background task calls one of its handlers
        Thread task = new Thread(new Runnable() {
            public void run() {
                page.webView.callHandler("showPoints", "{\"points\":10}", null);
            }
        });
        task.start();
        task.join();
        ShadowLooper.idleMainLooper();
        String script = page.lastScript();
        assertTrue(script, script.startsWith("javascript:WebViewJavascriptBridge._handleMessageFromNative(")
                && script.contains("showPoints"));
    }
}
