/*
 * Checks that ArticleListActivity, given a title, type and style in its intent, fetches the
 * articles of that type from the stub server and lists them. setUp repeats the start-up setup of
 * the network layer and image loader because the test config uses a plain Application. It rebuilds
 * the image loader when one is already set up in the process. The list is found by walking the
 * container's view tree, and titles are read from the adapter beneath any header wrapper once
 * enough rows exist.
 */
package net.zenvotro.wincrm.frame.article.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Articles: the article list screen asks the server for the articles of its type and
 * shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleListActivityTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test sees the stub's initial data.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer and the image loader
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // The image loader is a process-wide singleton whose init does not replace an existing
        // configuration. One left by an earlier test is therefore destroyed before being set up
        // for this test's application.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // the screen is the top task, as when the user opens it
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first ListView found depth-first under view, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The titles the list shows, once it shows count rows. */
    private static List<String> shownTitles(ListView list, final int count) throws Exception {
        ListAdapter adapter = list.getAdapter();
        // A list with header or footer views wraps its adapter, and the wrapper's count includes
        // those views. One header plus 3 articles counts 4 in the wrapper but 3 in the wrapped
        // adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Copied to a final local because the anonymous condition can only capture final
        // variables.
        final ListAdapter shown = adapter;
        Jobs.until("articles not listed", new Jobs.Condition() {
            public boolean holds() {
                // At least count rows pass, so extra articles are caught by the caller's exact
                // size check rather than by waiting.
                return shown.getCount() >= count;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no recycled view makes the adapter build each row fresh for every position.
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listShowsTheArticlesOfItsType() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleListActivity.class);
        intent.putExtra("articletitle", "Beauty tips");
        // With type 1 the stub is expected to return Article 1, 3 and 5 only. The check below
        // asserts exactly those three titles.
        intent.putExtra("articletype", "1");
        intent.putExtra("articlestyle", "4");
        ArticleListActivity activity = Robolectric.buildActivity(ArticleListActivity.class, intent).setup().get();

        FrameLayout container = (FrameLayout) activity.findViewById(R.id.article_list_container);
        ListView list = findList(container);
        // Waits for 3 rows and returns every row present by then, so a fourth row from another
        // type would make the size check fail.
        List<String> titles = shownTitles(list, 3);
        assertEquals(3, titles.size());
        assertTrue(titles.toString(), titles.contains("Article 1") && titles.contains("Article 3")
                && titles.contains("Article 5"));
    }
}
