/*
 * Covers the settings page's hidden debug entry and its title bar's message notices under
 * Robolectric, with a StubServer started for each test. enterDebugPassword navigates to the page
 * from a bare host activity, clears recorded starts, taps the title eight times and confirms the
 * dialog with the given password. The two password tests then read the next started intent. A
 * third test inspects the receivers registered on the application. The last test saves a two-node
 * page into the content store and switches the app's platform for the test's span. It then opens
 * the page, destroys it and posts a message-box notice.
 */
package net.zenvotro.wincrm.frame.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.debug.DebugCatalogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The debug entry: eight quick taps on the settings page's title ask for the debug
 * password; the right one opens the debug catalog, through a broadcast that the app takes from
 * itself only; and a closed page's title bar takes no more new-message notices.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_9100_SettingTest {

    /** The manifest's application (it opens the catalog), named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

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

    /** Opens Me > Settings, taps its title eight times and enters password in the dialog. */
    private void enterDebugPassword(String password) throws InterruptedException {
        // NaviEngine opens the member_setting node from a bare host activity, and the page is
        // built from the intent that host recorded.
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_setting"), me, null, null);
        Intent opened = Shadows.shadowOf(me).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        // Discards starts recorded so far, so the callers' next-started check sees only what the
        // password dialog opened.
        Shadows.shadowOf(app).clearNextStartedActivities();

        // Eight clicks on the title view inside the title bar raise the password dialog.
        for (int i = 0; i < 8; i++) {
            settings.findViewById(R.id.title_bar).findViewById(R.id.title).performClick();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no password dialog", dialog);
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(password);
        // Confirms with the positive button, then idles the looper so whatever the confirmation
        // posts runs before the caller checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDebugPasswordOpensTheCatalog() throws Exception {
        // The correct password is the app's own dbg_pwd string resource.
        enterDebugPassword(app.getString(R.string.dbg_pwd));
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("the catalog did not open", next);
        assertEquals(DebugCatalogActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOpensNothing() throws Exception {
        enterDebugPassword("wrong");
        // A wrong password must leave no started activity at all.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theAppTakesTheDebugBroadcastFromItselfOnly() {
        int found = 0;
        // Walks every receiver registered on the application and picks out those whose filter
        // names the debug action.
        for (ShadowApplication.Wrapper receiver : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("net.zenvotro.action.START_DEBUG_ACTIVITY")) {
                found++;
                // Masking the flags checks that RECEIVER_NOT_EXPORTED is set, whatever other flags
                // come with it.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        // Exactly one such receiver: zero would mean the action is not handled, and two would mean
        // a second registration.
        assertEquals(1, found);
    }

    /** On the message-box channel, a closed page's message button takes no more new-message notices. */
    @Test
    public void aClosedPageTakesNoMoreMessageNotices() throws Exception {
        // Name and platform are saved so the finally block can restore them; the messagebox
        // platform applies only for this test's span.
        String name = AppContext.getAppName(), platform = AppContext.getPlatform();
        AppContext.setAppInfo(name, "messagebox", AppContext.getSource(), AppContext.getGroup());
        try {
            // a page whose title bar's one button is the message box
            JSONObject action = new JSONObject().put("type", "normal");
            // Title type 0, with a right-side item list holding only the inbox node, so the title
            // bar's right button is that node.
            JSONObject title = new JSONObject().put("name", "Inbox").put("type", 0)
                    .put("right", new JSONObject().put("items", new JSONArray().put("inbox")));
            HashMap<String, String> nodes = new HashMap<String, String>();
            nodes.put("inbox_page", new JSONObject().put("treecode", "inbox_page").put("fc", "FC_9100").put("fv", "FV_1000")
                    .put("isleaf", "T").put("action", action).put("title", title).toString());
            // The inbox node's title name Messages becomes the button's text, which is checked at
            // the end.
            nodes.put("inbox", new JSONObject().put("treecode", "inbox").put("isleaf", "T").put("action", action)
                    .put("title", new JSONObject().put("name", "Messages")).put("msgtype", "gskmessage").toString());
            // Saved into the content store so TreeItem.getOrLoad can resolve inbox_page from it.
            new ContentDao().saveContents(nodes);
            Activity me = Robolectric.buildActivity(Activity.class).setup().get();
            // A null parent node opens the page on its own.
            NaviEngine.doAction(null, TreeItem.getOrLoad("inbox_page"), me, null, null);
            ActivityController<FC_9100_Setting> page = Robolectric.buildActivity(FC_9100_Setting.class,
                    Shadows.shadowOf(me).getNextStartedActivity()).setup();
            Jobs.waitFor(page.get(), "Messages");
            TextView button = ((TitleBarView) page.get().findViewById(R.id.title_bar)).getRightButton().getDefaultView();

            // The full pause, stop and destroy sequence runs before the notice is posted.
            page.pause().stop().destroy();
            // Posted after destruction; idling the looper makes any delivery to the destroyed page
            // run before the assertion.
            MsgCenter.post(MsgType.MSG_BOX_NOTIFY, true);
            ShadowLooper.idleMainLooper();
            // The button still shows its plain title, so the closed page did not react to the
            // notice.
            assertEquals("Messages", button.getText().toString());
        } finally {
            // Restored even when an assertion fails, so later tests see the original platform.
            AppContext.setAppInfo(name, platform, AppContext.getSource(), AppContext.getGroup());
        }
    }
}
