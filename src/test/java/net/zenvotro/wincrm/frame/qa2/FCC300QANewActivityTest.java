/*
 * Drives the ask-a-question screen end to end against a local StubServer. Each test starts the
 * server, clears the user and account singletons, logs the test account in and builds the screen
 * through its full lifecycle. Each test fills the two fields and presses submit through fill, then
 * polls with waitForToast until the latest toast carries the expected string resource. Only then
 * does it check what the server recorded under "ugc". The success case expects exactly one record
 * with the title, the content and the logged-in user's id; the incomplete case expects no record
 * and the submit button still enabled.
 */
package net.zenvotro.wincrm.frame.qa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * Asking a question: a logged-in user's new question goes to the server with its title
 * and detail; an incomplete form is refused without sending.
 */
@RunWith(RobolectricTestRunner.class)
public class FCC300QANewActivityTest {

    /** The manifest's application and WinConfig are found by name only, so they are named here. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private FCC300QANewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // the managers are process singletons: a fresh process for each test
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);

        // The login comes before the activity is built, and the assertion stops the test with a
        // clear message if no current user results.
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        activity = Robolectric.buildActivity(FCC300QANewActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Each setUp starts its own server, so each test stops the one it started.
        server.stop();
    }

    /**
     * Sets both fields, then clicks submit; the outcome arrives later, so callers wait for it with
     * waitForToast.
     */
    private void fill(String title, String detail) {
        ((EditText) activity.findViewById(R.id.inputTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.inputDetail)).setText(detail);
        ((Button) activity.findViewById(R.id.buttonSubmit)).performClick();
    }

    /** The text of the app's latest toast (a custom view holding the message). */
    private static String toastText(View view) {
        // The search is depth-first and the first TextView with non-empty text wins: for a group
        // holding an empty TextView and then one reading "OK", the first is skipped and "OK" is
        // returned.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = toastText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        // null when no TextView under view has text, which waitForToast treats as not yet
        // matching.
        return null;
    }

    private static void waitForToast(final String expected) throws Exception {
        // Jobs.until re-checks the condition and fails with this message if it never holds; only
        // the latest toast is compared, so an earlier toast with the right text does not count.
        Jobs.until("no toast " + expected, new Jobs.Condition() {
            public boolean holds() {
                Toast toast = ShadowToast.getLatestToast();
                String text = toast == null ? null : toastText(toast.getView());
                // Calling equals on the non-null expected string makes a missing toast or view
                // yield false instead of an exception.
                return expected.equals(text);
            }
        });
    }

    @Test
    public void questionIsSentToTheServer() throws Exception {
        fill("Night feeding", "How often should a newborn feed at night?");
        // The success toast marks the server's reply, so the server's data is read only after it.
        waitForToast(activity.getString(R.string.qa_submit_succ));
        List<JSONObject> received = server.getData().list("ugc");
        assertEquals(1, received.size());
        assertEquals("Night feeding", received.get(0).getString("title"));
        assertEquals("How often should a newborn feed at night?", received.get(0).getString("cont"));
        // The record's userid must equal the server-side id of the logged-in account, which ties
        // the question to its asker.
        assertEquals(server.getData().findUser("13800000000").id, received.get(0).getString("userid"));
    }

    @Test
    public void incompleteQuestionIsNotSent() throws Exception {
        // A detail of only spaces is refused even though the field is not empty.
        fill("Night feeding", "   ");
        waitForToast(activity.getString(R.string.qa_input_full));
        assertTrue(server.getData().list("ugc").isEmpty());
        // The button is still enabled after the refusal, so the form can be corrected and sent
        // again.
        assertTrue(((Button) activity.findViewById(R.id.buttonSubmit)).isEnabled());
    }
}
