package net.zenvotro.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import net.zenvotro.component.R;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.wincrm.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Web pages: the plain web page screen opens the address it is given; in its "huashu"
 * (talking points) use, going back hands the text the user copied in the page to the caller. The
 * app's pages are its assets, so the page gets no file access.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // the screen is the top task, as when the user opens it
        Jobs.runningTask(app);
    }

    @Test
    public void talkingPointsPageReturnsTheCopiedText() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra("url", "http://127.0.0.1/talk.html");
        intent.putExtra("type", "huashu");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/talk.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        TitleBarView title = (TitleBarView) activity.findViewById(R.id.title_bar);
        assertEquals(app.getString(R.string.lorealba_speak_tip), title.getCenterTitle());

        // the user copies a sentence in the page, then goes back
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("talk", "Try our new serum today"));
        title.getBackButton().performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Try our new serum today", shadow.getResultIntent().getStringExtra("huashutext"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCampaignPageLoadsWithoutFileAccess() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra("url", "file:///android_asset/web/offers.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/web/offers.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        // the page is the app's asset, which a web view opens without file access
        assertFalse(webView.getSettings().getAllowFileAccess());
    }
}
