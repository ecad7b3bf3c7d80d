package net.zenvotro.wincrm.winjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;
import net.zenvotro.winwebaction.webaction.getAppVersion;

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
 * Home &gt; Offers, a node of action type web, opens its page (the node's url) in the bridge
 * web view, and the page's bridge calls are answered. The page's side of the bridge is played
 * through the yy:// urls its script (assets/web/offers.html) would load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgewebViewActivityTest {

    /** The web action the page calls by name (see BridgeWebViewContentActivityTest). */
    static final Class<?>[] WEB_ACTIONS = {getAppVersion.class};

    /**
     * Started for each test in setUp and stopped in tearDown.
     */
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

    /** The page's script: the message queue is fetched and answered with these messages. */
    private static void pageSends(BridgeWebView webView, String messagesJson) {
        // The client is taken from the shadow on each call, so the helper needs only the web view.
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        // This url tells the native side that the page has queued messages; the native side
        // answers by loading the _fetchQueue script.
        client.shouldOverrideUrlLoading(webView, "yy://__QUEUE_MESSAGE__/");
        // The queue's contents arrive as a JSON array after the return/_fetchQueue/ prefix.
        client.shouldOverrideUrlLoading(webView, "yy://return/_fetchQueue/" + messagesJson);
        // Runs the handlers and answers posted to the main thread, so that the caller can read the
        // last loaded url right after this.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void webNodeOpensItsPageAndThePagesBridgeCallsWork() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare host only records the intent NaviEngine starts for the home_web node under home.
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_web"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(BridgewebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The intent's bundle carries the node's action type as the ordinal of MenuItem2.ItemType.
        assertEquals(MenuItem2.ItemType.web.ordinal(), opened.getBundleExtra("bundledata").getInt("action"));

        Activity page = Robolectric.buildActivity(BridgewebViewActivity.class, opened).setup().get();
        BridgeWebView webView = (BridgeWebView) page.findViewById(R.id.webView);
        final ShadowWebView shadow = Shadows.shadowOf(webView);
        // Waits until the activity has loaded any url at all, because the shadow web view records
        // loads without running them.
        Jobs.until("page not loaded", new Jobs.Condition() {
            public boolean holds() {
                return shadow.getLastLoadedUrl() != null;
            }
        });
        assertEquals("file:///android_asset/web/offers.html", shadow.getLastLoadedUrl());

        // the page has loaded: the bridge asks it for the actions it uses
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        // Captures the callback id from the request script, for example JAVA_CB_1_2, since the
        // pattern takes digits and underscores.
        Matcher asked = Pattern.compile("(JAVA_CB_[0-9_]+)").matcher(shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().contains("getInterfaceInfo") && asked.find());
        // A single batch carries three messages. The first answers the interface request with
        // setTitle and getAppVersion. The second is setTitle with no callbackId, so no answer is
        // expected. The third is getAppVersion under cb_2. Each data value is a JSON string
        // holding JSON, which is why its quotes are escaped twice.
        pageSends(webView, "[{\"responseId\":\"" + asked.group(1) + "\",\"responseData\":"
                + "\"{\\\"interfaceinfo\\\":[\\\"setTitle\\\",\\\"getAppVersion\\\"]}\"},"
                + "{\"handlerName\":\"setTitle\",\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"Offers\\\",\\\"Mall\\\",\\\"mall\\\"]}\"},"
                + "{\"handlerName\":\"getAppVersion\",\"callbackId\":\"cb_2\","
                + "\"data\":\"{\\\"getInterfaceInfo\\\":[\\\"v\\\",\\\"Version\\\"]}\"}]");

        TitleBarView title = (TitleBarView) page.findViewById(R.id.title_bar);
        // setTitle puts the first element of its array into the centre title.
        assertEquals("Offers", title.getCenterTitle());
        String answer = shadow.getLastLoadedUrl();
        // The last script loaded is the answer to cb_2, and it must carry the app's version name.
        assertTrue(answer, answer.contains("cb_2") && answer.contains(AppUtils.getVersionName(page)));
    }

    @Test
    public void aLinkOnThePageOpensAsItIsWritten() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_web"), host, null, null);
        Activity page = Robolectric.buildActivity(BridgewebViewActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        BridgeWebView webView = (BridgeWebView) page.findViewById(R.id.webView);
        ShadowWebView shadow = Shadows.shadowOf(webView);

        // The url holds encoded characters, %26 and %2F; it must be loaded exactly as written, not
        // decoded.
        String search = "https://shop.example.com/search?q=tea+%26+cake&back=%2Fcart";
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, search);
        assertEquals(search, shadow.getLastLoadedUrl());
        // A trailing % that is not followed by two hex digits must also pass through unchanged.
        String offer = "https://shop.example.com/offer?off=50%";
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, offer);
        assertEquals(offer, shadow.getLastLoadedUrl());
    }

    @Test
    public void aPagesTitleWithoutAButtonIsShown() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_web"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        BridgewebViewActivity page = Robolectric.buildActivity(BridgewebViewActivity.class, opened).setup().get();

        // handle is called directly with a null callback and a one-element array, so the page
        // gives a title and no button.
        page.handle("setTitle", "{\"getInterfaceInfo\":[\"Weekly deals\"]}", null);
        assertEquals("Weekly deals", ((TitleBarView) page.findViewById(R.id.title_bar)).getCenterTitle());
    }

    @Test
    public void webNodeOfAnUnknownFcCodeLandsOnNotFound() throws Exception {
        TreeItem web = Jobs.node(app, "home_web");
        // The node is given an fc code that names no screen before it is navigated to.
        web.setFc("FC_NO_SUCH_SCREEN");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), web, host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FCNotFoundActivity.class.getName(), opened.getComponent().getClassName());
    }
}
