/*
 * Signs a user in against a StubServer, opens the debug app-info screen, and checks that it shows
 * the mobile number. It then clicks upload, waits for the success toast, and checks the last
 * "stats" record the server received. setUp starts the server and nulls the static "instance" of
 * UserManager and WinAccountManager before the app is prepared, and tearDown stops the server. The
 * toast text is found by walking the toast's own view, because the app gives its toasts a custom
 * layout.
 */
package net.zenvotro.wincrm.frame.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The debug app-info screen shows the app and the signed-in account, and its upload button sends
 * those details to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugAppInfoActivityTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Nulling both cached singletons keeps a user signed in by an earlier test in the same
        // process from carrying over into this one.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * After logging in with the fixed password, the test asserts that there is a current user. A
     * failed login then stops the test here with "not logged in", not later at a screen check.
     */
    private void login(String mobile) throws InterruptedException {
        Jobs.login(app, mobile, "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    /** The text of the app's last toast (ToastHelper shows its own view). */
    private static String toastText() {
        // ShadowToast gives null when no toast has been shown, and that null is passed on instead
        // of reading a view.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView());
    }

    /**
     * Depth-first search over the view tree that returns the first TextView with non-empty text,
     * visiting children in order, or null when there is none. For a toast layout of an empty
     * TextView followed by a TextView reading "Uploaded", the empty one is skipped and "Uploaded"
     * is returned.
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

    @Test
    public void showsTheAccountAndUploadsTheDetails() throws Exception {
        login("13900000000");
        DebugAppInfoActivity screen = Robolectric.buildActivity(DebugAppInfoActivity.class, new Intent())
                .setup().get();

        assertEquals("13900000000", ((TextView) screen.findViewById(R.id.debug_user)).getText().toString());
        // The displayed version is kept so it can be compared with the uploaded appVersion, which
        // avoids hard-coding a version into the test.
        String version = ((TextView) screen.findViewById(R.id.debug_app_version)).getText().toString();

        screen.findViewById(R.id.debug_app_submit).performClick();
        final String success = screen.getString(R.string.dbg_upload_success);
        // The upload answers asynchronously, so the test waits on this condition until the latest
        // toast's text equals the success string.
        Jobs.until("no upload success toast", new Jobs.Condition() {
            public boolean holds() {
                return success.equals(toastText());
            }
        });

        List<JSONObject> received = server.getData().list("stats");
        // Taking the last record picks the most recent upload, whatever else was posted under
        // "stats" earlier; type and subtype must match the values checked below.
        JSONObject upload = received.get(received.size() - 1);
        assertEquals(446, upload.getInt("type"));
        assertEquals("4463", upload.getString("subtype"));
        assertEquals(version, upload.optString("appVersion"));
    }
}
