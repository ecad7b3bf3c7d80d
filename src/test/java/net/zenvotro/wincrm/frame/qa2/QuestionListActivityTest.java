/*
 * Walks the question screens as a user would, against a StubServer with the test account logged
 * in. openList starts a list screen with a "home" node bundle and waits until its list shows an
 * item whose subtitle matches the title; position scans the adapter for that subtitle, and text
 * reads a TextView. The first test asks a question, waits for the asking screen to finish, then
 * finds the question in the user's list and in the hot list. It then opens the answer page from a
 * list click. The other tests open search with an exact title, and leave a hot list before it
 * loads.
 */
package net.zenvotro.wincrm.frame.qa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ConfigItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Questions and answers: a question a member asks is listed in their questions and in
 * the hot questions, and its answer page is headed by the question; an exact-title search shows
 * the question's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionListActivityTest {

    /** The manifest's application and WinConfig are found by name only, so they are named here. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A question list opened from its node, once it lists an item with the title. */
    private <T extends QuestionListActivity> T openList(Class<T> cls, final String title, String what) throws Exception {
        // The node travels as a Bundle under the "bundledata" extra with treecode "home".
        Bundle node = new Bundle();
        node.putString("treecode", "home");
        Intent intent = new Intent(app, cls);
        intent.putExtra("bundledata", node);
        // setup() takes the activity through create, start, resume and visible, so loading has
        // begun before the wait below.
        final T screen = Robolectric.buildActivity(cls, intent).setup().get();
        Jobs.until(what, new Jobs.Condition() {
            public boolean holds() {
                // Waits on the list's content instead of a fixed delay, failing with the message
                // what if the title never shows.
                return position(screen, title) >= 0;
            }
        });
        return screen;
    }

    private static int position(Activity screen, String title) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.questionList)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not ConfigItem are skipped, and the match is on subtitle, which holds
            // the question text.
            if (adapter.getItem(i) instanceof ConfigItem && title.equals(((ConfigItem) adapter.getItem(i)).subtitle)) {
                return i;
            }
        }
        // -1 means not listed; callers test for >= 0 or < 0.
        return -1;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void askedQuestionShowsInMyQuestionsAndHot() throws Exception {
        FCC300QANewActivity ask = Robolectric.buildActivity(FCC300QANewActivity.class).setup().get();
        ((EditText) ask.findViewById(R.id.inputTitle)).setText("Night feeding");
        ((EditText) ask.findViewById(R.id.inputDetail)).setText("How often at night?");
        ((Button) ask.findViewById(R.id.buttonSubmit)).performClick();
        // Loops until the asking screen is finishing or 20 seconds pass; no assertion follows the
        // loop, so a timeout surfaces in the checks below.
        long end = System.currentTimeMillis() + 20000;
        while (!ask.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        // the asker goes with the question
        assertEquals(server.getData().findUser("13800000000").id, server.getData().list("ugc").get(0).optString("userId"));

        FCC200MyQuestionActivity mine = openList(FCC200MyQuestionActivity.class, "Night feeding", "not in my questions");
        // The server also holds another account's question, which must not appear in this
        // account's list.
        assertTrue("another's question in mine", position(mine, "How much sleep does a toddler need?") < 0);

        FCC100HotQuestionActivity hot = openList(FCC100HotQuestionActivity.class, "Night feeding", "not in hot questions");
        int at = position(hot, "Night feeding");
        ListView list = (ListView) hot.findViewById(R.id.questionList);
        // performItemClick with a null view still calls the list's item click listener with
        // position at.
        list.performItemClick(null, at, at);
        // Robolectric only records a started activity, so the answer screen is built from the
        // recorded intent.
        Intent opened = Shadows.shadowOf(hot).getNextStartedActivity();
        assertEquals(FCC110ViewAnswerActivity.class.getName(), opened.getComponent().getClassName());
        final FCC110ViewAnswerActivity answer = Robolectric.buildActivity(FCC110ViewAnswerActivity.class, opened).setup().get();
        Jobs.until("no answer shown", new Jobs.Condition() {
            public boolean holds() {
                return text(answer, R.id.qa_answer_text).length() > 0;
            }
        });
        assertEquals("Night feeding", text(answer, R.id.qa_title));
        // The question was just asked and has no answer yet, so the page shows qa_no_answer under
        // the question's title.
        assertEquals(answer.getString(R.string.qa_no_answer), text(answer, R.id.qa_answer_text));
    }

    @Test
    public void exactTitleSearchShowsTheAnswer() throws Exception {
        Intent intent = new Intent(app, QASearchActivity.class);
        // The search screen reads its query from the "text" extra; here it is the exact title of a
        // question that has an answer on the server.
        intent.putExtra("text", "When to start solid food?");
        final QASearchActivity search = Robolectric.buildActivity(QASearchActivity.class, intent).setup().get();
        Jobs.until("no answer found", new Jobs.Condition() {
            public boolean holds() {
                return text(search, R.id.qa_answer_text).contains("Around 6 months.");
            }
        });
        assertEquals("When to start solid food?", text(search, R.id.qa_title));
        // The displayed text is the assertion's message, so a failure shows what the screen held.
        assertTrue(text(search, R.id.qa_answer_text), text(search, R.id.qa_answer_text).contains("Around 6 months."));
    }

    @Test
    public void leavingBeforeTheListLoadsClosesTheScreen() throws Exception {
        Bundle node = new Bundle();
        node.putString("treecode", "home");
        Intent intent = new Intent(app, FCC100HotQuestionActivity.class);
        intent.putExtra("bundledata", node);
        // the member backs out at once, before the list's node has loaded
        FCC100HotQuestionActivity hot = Robolectric.buildActivity(FCC100HotQuestionActivity.class, intent)
                .create().start().resume().pause().stop().destroy().get();
        assertTrue(hot.isDestroyed());
    }
}
