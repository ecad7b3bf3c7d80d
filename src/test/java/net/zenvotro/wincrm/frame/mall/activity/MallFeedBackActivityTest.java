/*
 * Opens the mall's feedback screen through NaviEngine from a bare host activity, with a member
 * logged in and a StubServer started for the test. Sending with only a mobile must show the
 * empty-question toast. Sending with text must store one feedback on the server and clear the text
 * field. Switching to the answers tab must then list the feedback with its content and type. The
 * text helper reads a toast's message out of its view tree.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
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
 * The mall's feedback (Mall > Feedback): a feedback without text is refused; one with text
 * and a mobile is sent and listed under the member's feedbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class MallFeedBackActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search returning the first TextView with non-empty text. The loop's condition
     * folds in the ViewGroup check, so leaf views skip the loop and give null.
     */
    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = text(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void feedbackIsSentAndListed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_feedback"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertNotNull("feedback not opened", opened);
        assertEquals(MallFeedBackActivity.class.getName(), opened.getComponent().getClassName());
        final MallFeedBackActivity screen = Robolectric.buildActivity(MallFeedBackActivity.class, opened).setup().get();

        ((EditText) screen.findViewById(R.id.feed_back_mobile)).setText("13800000000");
        // Only the mobile is filled, so this send must be refused and show the empty-content
        // message.
        screen.findViewById(R.id.send_question_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The toast text is compared with the app's own string resource, so the check follows
        // whatever that resource holds.
        assertEquals(app.getString(R.string.qa_empty_question_content), text(ShadowToast.getLatestToast().getView()));

        ((EditText) screen.findViewById(R.id.question_content_et)).setText("The parcel came open");
        screen.findViewById(R.id.send_question_btn).performClick();
        // Both conditions are needed: the server has the one feedback, and the screen has cleared
        // its text field.
        Jobs.until("feedback not sent", new Jobs.Condition() {
            public boolean holds() {
                return server.getData().list("mallFeedbacks").size() == 1
                        && ((EditText) screen.findViewById(R.id.question_content_et)).getText().length() == 0;
            }
        });

        ((RadioButton) screen.findViewById(R.id.answer_back_rb)).setChecked(true);
        final ListView list = (ListView) screen.findViewById(R.id.answer_list);
        Jobs.until("feedback not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
        // The first data row comes after any header views; a fresh row is inflated to read its
        // fields.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("The parcel came open", ((TextView) row.findViewById(R.id.ques_content_tv)).getText().toString());
        // No type is picked in this test, so this checks the type the row shows for feedback sent
        // without a choice.
        assertEquals("Product quality", ((TextView) row.findViewById(R.id.ques_style_tv)).getText().toString());
    }
}
