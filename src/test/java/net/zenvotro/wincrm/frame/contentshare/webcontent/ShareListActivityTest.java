/*
 * Registers one app that answers ACTION_SEND with text/plain in the shadow package manager, opens
 * ShareListActivity as for an article, and checks that the grid lists that app. One test clicks
 * the app and polls for the started send intent, whose text comes from the stub server. The other
 * removes the active network before the click and expects a toast and no started activity.
 */
package net.zenvotro.wincrm.frame.contentshare.webcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Content sharing: an article's share button opens the list of apps that can send text;
 * the app picked gets the share text the server gives for the content.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareListActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // a messenger that sends text is installed
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.example.messenger";
        messenger.activityInfo.name = "com.example.messenger.SendActivity";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.activityInfo.applicationInfo.packageName = "com.example.messenger";
        messenger.nonLocalizedLabel = "Messenger";
        // Only intents with this action and type resolve to it, and it is the only handler
        // registered, which the grid count of 1 depends on.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The share list as an article's comments page opens it. */
    private ShareListActivity open() {
        Intent intent = new Intent(app, ShareListActivity.class);
        intent.putExtra("sharetype", "content");
        intent.putExtra("contenttype", "article");
        intent.putExtra("sharecontent", "Bathing a baby");
        return Robolectric.buildActivity(ShareListActivity.class, intent).setup().get();
    }

    @Test
    public void thePickedAppGetsTheServersShareText() throws Exception {
        ShareListActivity activity = open();
        GridView grid = (GridView) activity.findViewById(R.id.share_list_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        TextView label = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.fb_itme_txt);
        assertEquals("Messenger", label.getText().toString());

        // Clicking with no view at position 0 and id 0 reaches the grid's item click listener.
        grid.performItemClick(null, 0, 0);
        Intent sent = null;
        long end = System.currentTimeMillis() + 20000;
        // Polls the application's shadow for up to 20 s, idling the main looper each pass so the
        // server's answer can be handled.
        while (sent == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            sent = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no app started", sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.messenger.SendActivity", sent.getComponent().getClassName());
        // the server's share text for an article, with the article's name
        assertEquals("Read \"Bathing a baby\" in the WinCRM app", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutANetworkNothingIsShared() throws Exception {
        ShareListActivity activity = open();
        // With no active network info, ConnectivityManager reports no connection.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        GridView grid = (GridView) activity.findViewById(R.id.share_list_gridview);
        grid.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        TextView toast = (TextView) ShadowToast.getLatestToast().getView()
                .findViewById(ResourceIds.ViewIds.getToastTextId());
        assertEquals("Login failed message", toast.getText().toString());
        // The queue of started activities must be empty, so the click sent nothing.
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
    }
}
