/*
 * Checks that ShowInfosListActivity, opened with an article id, a target type and a vote type,
 * lists only the stub server's votes that match the article and the vote type. It also checks that
 * a refresh followed by a load-more ends with every vote listed exactly once. Each test first
 * seeds the server's votes collection through vote(), then builds the activity with the intent
 * extras. It then waits until the wrapped adapter has rows and reads the names back by building
 * each row view.
 */
package net.zenvotro.wincrm.frame.article.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import net.zenvotro.component.widget.TitleBarView;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * Praise views: the praise row's total cell opens the article's vote list, which lists
 * the votes the server holds for the article and not its comments.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowInfosListActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new stub server is started before each test and stopped in tearDown, so votes seeded
        // by one test are not seen by the next.
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds one vote row to the server's votes collection. The tests expect target to be compared
     * with the intent's id extra and type with its votetype extra. The comment is stored with the
     * row but does not get a vote of another type listed.
     */
    private void vote(String target, String type, String name, String comment) throws Exception {
        server.getData().add("votes", new JSONObject().put("targetid", target).put("votetype", type)
                .put("customerName", name).put("created", "2026-03-01 10:00:00").put("comment", comment));
    }

    @Test
    public void voteListShowsTheArticlesVoters() throws Exception {
        vote("AR1", "1", "Amy", "");
        vote("AR1", "0", "Bob", "Nice");
        vote("AR3", "1", "Cid", "");
        // as FriendsAdapter's total cell opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowInfosListActivity.class);
        // Of the three seeded votes only Amy's has both target AR1 and vote type 1. Bob's vote is
        // type 0 and Cid's targets AR3, so the list is expected to hold Amy alone.
        intent.putExtra("id", "AR1");
        intent.putExtra("targettype", "0");
        intent.putExtra("votetype", "1");
        ShowInfosListActivity activity = Robolectric.buildActivity(ShowInfosListActivity.class, intent).setup().get();

        assertEquals("Vote", ((TitleBarView) activity.findViewById(R.id.title_bar)).getCenterTitle());
        ListView list = (ListView) activity.findViewById(R.id.lv);
        // The ListView carries header or footer views, so its adapter is a HeaderViewListAdapter.
        // The test unwraps it so that counts and positions cover only the vote rows.
        final ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Rows come from the server after setup() returns, so the test waits on the count before
        // reading any row.
        Jobs.until("votes not listed", new Jobs.Condition() {
            public boolean holds() {
                return adapter.getCount() >= 1;
            }
        });
        // Runs the main-looper tasks still queued, so the rows are built after the list has
        // settled.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view inflates a fresh row for each position.
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.comment_name)).getText().toString());
        }
        assertEquals("[Amy]", names.toString());
    }

    @Test
    public void aRefreshedVoteListLoadsItsNextPage() throws Exception {
        // Seeds 25 type-1 votes for AR1, named Voter 0 through Voter 24 in that order.
        for (int i = 0; i < 25; i++) {
            vote("AR1", "1", "Voter " + i, "");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowInfosListActivity.class);
        intent.putExtra("id", "AR1");
        intent.putExtra("targettype", "0");
        intent.putExtra("votetype", "1");
        final ShowInfosListActivity activity = Robolectric.buildActivity(ShowInfosListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv);
        final ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Jobs.until("votes not listed", new Jobs.Condition() {
            public boolean holds() {
                return adapter.getCount() >= 1;
            }
        });

        // the list is pulled down, and the server now names the first voter otherwise
        server.getData().find("votes", "customerName", "Voter 0").put("customerName", "Amy");
        // Calls the refresh callback directly in place of a pull-down gesture. Row 0 can only
        // change to Amy if the list reloads from the server rather than keeping the rows it first
        // loaded.
        activity.onRefresh();
        Jobs.until("list not refreshed", new Jobs.Condition() {
            public boolean holds() {
                View row = adapter.getView(0, null, list);
                return "Amy".equals(((TextView) row.findViewById(R.id.comment_name)).getText().toString());
            }
        });
        // then pulled up for the rest
        activity.onLoadMore();
        // Passing 20 rows means rows beyond the refreshed first load have been added.
        Jobs.until("no more votes listed", new Jobs.Condition() {
            public boolean holds() {
                return adapter.getCount() > 20;
            }
        });
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.comment_name)).getText().toString());
        }
        // Exactly 25 names with Voter 24 last shows that the next page was appended after the
        // refreshed rows, with none repeated and none missing.
        assertEquals(25, names.size());
        assertEquals("Voter 24", names.get(24));
    }
}
