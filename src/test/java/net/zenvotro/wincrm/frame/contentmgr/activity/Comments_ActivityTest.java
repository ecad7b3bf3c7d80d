package net.zenvotro.wincrm.frame.contentmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Comments: a member who logged in posts comments on a content item and sees them listed.
 */
@RunWith(RobolectricTestRunner.class)
public class Comments_ActivityTest {

    /** The manifest's application and WinConfig are found by name only, so they are named here. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Comments_Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);

        // the member's login as the app's start leads to it (EnterPriseLogin, login type 4): its answer is
        // the account the comments are sent with
        assertEquals(0, Jobs.login(app, "13800000000", "123456", 4));
        assertNotNull("no cached account", UserManager.getInstance(app).getCachedAccount());

        activity = open();
    }

    /** The comments of article AR1, as the page's comment action opens them. */
    private static Comments_Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comments_Activity.class);
        intent.putExtra("mContentId", "AR1");
        intent.putExtra("sharecontent", "Article 1");
        return Robolectric.buildActivity(Comments_Activity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Posts a comment, once the list has loaded as the member sees it, and waits until the server holds count comments. */
    private void post(String text, int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        Jobs.until("the comments did not load", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter() != null;
            }
        });
        ((EditText) activity.findViewById(R.id.editText1)).setText(text);
        ((Button) activity.findViewById(R.id.massage_comment_fabu)).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (server.getData().list("votes").size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private List<String> shownComments(int count) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> texts = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        while (texts.size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            texts.clear();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemViewType(i) >= 0) {
                    TextView content = (TextView) adapter.getView(i, null, list).findViewById(R.id.massage_comment_content);
                    texts.add(content.getText().toString());
                }
            }
        }
        return texts;
    }

    @Test
    public void memberPostsCommentsAndSeesThem() throws Exception {
        post("Very helpful", 1);
        post("Thanks for sharing", 2);
        assertEquals(server.getData().findUser("13800000000").id, server.getData().list("votes").get(0).getString("userid"));
        // the list the member sees when coming back to the comments
        activity = open();
        List<String> shown = shownComments(2);
        assertTrue(shown.toString(), shown.contains("Very helpful") && shown.contains("Thanks for sharing"));
    }

    @Test
    public void emptyCommentIsNotSent() throws Exception {
        post("", 0);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(server.getData().list("votes").isEmpty());
    }

    @Test
    public void scrollingToTheEndShowsTheNextPageOfComments() throws Exception {
        for (int i = 1; i <= 25; i++) {
            server.getData().add("votes", new JSONObject().put("targetid", "AR1").put("customerName", "Member")
                    .put("created", "2026-12-01 10:00:00").put("comment", "Comment " + i));
        }
        activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(20, shownComments(20).size());
        // the member scrolls until the footer, row 20 after the first page's 20 comments, shows and
        // the list comes to rest; the next page loads 3 seconds later
        activity.onScroll(list, 11, 10, 21);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        List<String> shown = shownComments(25);
        assertEquals(shown.toString(), 25, shown.size());
        assertTrue(shown.toString(), shown.contains("Comment 21") && shown.contains("Comment 25"));
    }
}
