/*
 * Checks the product comments screen for one product code against a StubServer. The screen is
 * built from an intent carrying extra_prod_code. The first test waits for the stored comments,
 * checks the star labels and their counts, and filters to one star by tapping its label. The
 * second adds 20 more comments, waits for a full first page, triggers the screen's load-more
 * listener and checks that the next page follows the first. comments reads only adapter items that
 * are CommentList.Comment, so the counts ignore any other items the adapter holds.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.p7xx.model.CommentList;
import net.zenvotro.stubserver.StubServer;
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

/**
 * A product's comments: the screen lists them with a count per star, and choosing a star lists
 * only the comments of that star.
 */
@RunWith(RobolectricTestRunner.class)
public class MallProdCommentsActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> comments(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Other items in the adapter are skipped, so only real comments are counted and
            // returned.
            if (item instanceof CommentList.Comment) {
                texts.add(((CommentList.Comment) item).getContent());
            }
        }
        return texts;
    }

    /**
     * Waits for an exact count, so a page that added too many rows would also keep waiting.
     */
    private static void waitForComments(final ListView list, final int count) throws Exception {
        Jobs.until("comments not listed", new Jobs.Condition() {
            public boolean holds() {
                return comments(list).size() == count;
            }
        });
    }

    /** The star choices shown, by their text. */
    private static TextView starChoice(View container, String text) {
        // Depth-first search for a TextView whose text equals the label exactly, spaces and
        // brackets included. It returns null if none matches.
        if (container instanceof TextView && ((TextView) container).getText().toString().equals(text)) {
            return (TextView) container;
        }
        if (container instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
                TextView found = starChoice(((ViewGroup) container).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsCommentsAndFiltersByStar() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MallProdCommentsActivity.class);
        intent.putExtra("extra_prod_code", "SKU001");
        MallProdCommentsActivity screen = Robolectric.buildActivity(MallProdCommentsActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.mall_prod_comment_listview);
        waitForComments(list, 3);

        View types = screen.findViewById(R.id.mall_prod_comments_type_v);
        // The labels carry counts: all three comments, and one of them with three stars.
        TextView all = starChoice(types, "All ( 3 )");
        TextView three = starChoice(types, "3 stars ( 1 )");
        // Written so that a missing label fails the assert instead of throwing on a null.
        assertEquals(true, all != null && all.isSelected());
        assertEquals(true, three != null && !three.isSelected());

        // Tapping the label reloads the list with only that star's comments and marks the label as
        // selected.
        three.performClick();
        waitForComments(list, 1);
        assertEquals("Arrived late", comments(list).get(0));
        assertEquals(true, three.isSelected());
    }

    @Test
    public void aSecondPageIsAddedBelowTheFirst() throws Exception {
        // 3 stored comments and 20 more fill a first page of 20 and leave 3 for the second
        for (int i = 0; i < 20; i++) {
            // Adds 20 four-star comments, PX0 through PX19, for the same product code.
            server.getData().add("comments", new JSONObject().put("cid", "PX" + i).put("sysCode", "SKU001")
                    .put("star", "4").put("custName", "Demo").put("content", "Comment " + i)
                    .put("createTime", "2026-03-01").put("buyTime", "2026-02-20"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MallProdCommentsActivity.class);
        intent.putExtra("extra_prod_code", "SKU001");
        MallProdCommentsActivity screen = Robolectric.buildActivity(MallProdCommentsActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.mall_prod_comment_listview);
        // The first page holds 20 comments.
        waitForComments(list, 20);

        // The screen's loadMoreListener field is used directly to ask for the next page.
        screen.loadMoreListener.onLoadMore();
        waitForComments(list, 23);
        // The first item is unchanged after loading, so the second page was added below the first
        // instead of replacing it.
        assertEquals("My baby loves it", comments(list).get(0));
    }
}
