/*
 * Checks that running the Me tab's share node in place shares without opening a screen and then
 * shows a toast reading "Shared". setUp starts the local server and initialises the app context,
 * error codes, channel config and request manager against the Robolectric application. The test
 * marks a package as installed and looks up the member and share nodes. It hands them to
 * NaviEngine.doAction with a bare host activity, then drains the main looper so the toast can be
 * read; tearDown stops the server.
 */
package net.zenvotro.wincrm.frame.localfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing: the Me tab's "Share" node runs FC_9005 in place (action type execute), which
 * shares the node's text through ShareSDK and shows the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FC_9005Test {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server and initialises these singletons against the application
        // Robolectric builds for that test, so no state is carried over from an earlier test.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shareNodeSharesAndShowsTheResult() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers the package with the shadow package manager, so any installed-app check made
        // while sharing finds it.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        TreeItem member = Jobs.node(app, "member");
        TreeItem share = Jobs.node(app, "member_share");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        NaviEngine.doAction(member, share, host, null, null);
        // Runs what doAction posted to the main looper before the toast is read.
        ShadowLooper.idleMainLooper();

        // No started activity shows that the node ran in place rather than opening a screen.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull("no result shown", toast);
        assertEquals("Shared", text(toast.getView()));
    }

    /**
     * Walks the view tree depth first and returns the first TextView text that is not empty, or
     * null when there is none. For a toast view that is a layout holding one message TextView, the
     * loop descends into the layout and returns that message.
     */
    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
