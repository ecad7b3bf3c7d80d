/*
 * Tests WebJsBridgeArticleDetailsActivity as it is reached from ArticleListActivity. setUp opens a
 * list for one article type against a StubServer. Each test waits for rows, taps one, feeds the
 * started intent into a details activity, and reads the content of the url its web view loaded.
 * openArticle keeps that activity in details so that later steps can tap its views. The member
 * test also inspects the stub server's stored data for the browse count and the collection record.
 */
package net.zenvotro.wincrm.winjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ui.ArticleListActivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Article details: an article tapped in the article list opens its details page, which
 * asks the server for the article and shows its page (the share link) with the article's text; a
 * member's opening counts a browse and the heart collects the article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebJsBridgeArticleDetailsActivityTest {

    private StubServer server;
    /**
     * The article list every test starts from, built in setUp.
     */
    private ArticleListActivity list;
    /**
     * The details screen the last openArticle call opened.
     */
    private Activity details;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer and the image loader
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // ImageLoader is a singleton that persists between tests, so it is destroyed and
        // configured again for this test's application.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
        Intent intent = new Intent(app, ArticleListActivity.class);
        intent.putExtra("articletitle", "Beauty tips");
        intent.putExtra("articletype", "1");
        intent.putExtra("articlestyle", "4");
        list = Robolectric.buildActivity(ArticleListActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * view of the given type, or null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the article list's row (after its header) and opens the page it starts. */
    private String openArticle(ListView rows, int row) throws Exception {
        // Positions count the list's header, so row 1 is the first article. No row view is passed.
        rows.performItemClick(null, row, row);
        // The details intent is the one the list recorded as started.
        Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
        assertNotNull("no details page started", opened);
        details = Robolectric.buildActivity(WebJsBridgeArticleDetailsActivity.class, opened).setup().get();
        // The web view is found by its type anywhere in the window, not by an id.
        final WebView web = find(details.getWindow().getDecorView(), WebView.class);
        Jobs.until("no page loaded", new Jobs.Condition() {
            public boolean holds() {
                return Shadows.shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // Fetches the loaded url's content itself, so the test can check the article text the page
        // holds.
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty stream would throw instead.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void articlesOpenWithTheirText() throws Exception {
        ListView rows = find(list.findViewById(R.id.article_list_container), ListView.class);
        // Waits at most 20 seconds for at least four adapter entries, which leaves rows 1 and 2 to
        // read.
        long end = System.currentTimeMillis() + 20000;
        while (rows.getAdapter().getCount() < 4 && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        String first = ((ArticleDetail) rows.getAdapter().getItem(1)).getTitle();
        String second = ((ArticleDetail) rows.getAdapter().getItem(2)).getTitle();
        String page = openArticle(rows, 1);
        // The text is matched against the lowercased title; for example, a title "Summer Skin"
        // must appear as "Text of summer skin".
        assertTrue(page, page.contains("Text of " + first.toLowerCase()));
        page = openArticle(rows, 2);
        assertTrue(page, page.contains("Text of " + second.toLowerCase()));
    }

    @Test
    public void aMembersBrowseIsCountedAndTheHeartCollectsTheArticle() throws Exception {
        // The test requires login to return 0 before it goes on.
        assertEquals(0, Jobs.login(RuntimeEnvironment.getApplication(), "13800000000", "123456", 0));
        final ListView rows = find(list.findViewById(R.id.article_list_container), ListView.class);
        Jobs.until("no articles listed", new Jobs.Condition() {
            public boolean holds() {
                return rows.getAdapter().getCount() >= 2;
            }
        });
        // The server's stored record for the first listed article; the wait below re-reads browse
        // on this same object.
        final JSONObject article = server.getData().find("articles", "articleid",
                ((ArticleDetail) rows.getAdapter().getItem(1)).getId());
        openArticle(rows, 1);
        Jobs.until("the browse was not counted", new Jobs.Condition() {
            public boolean holds() {
                // A single open by a member must count exactly one browse.
                return article.optInt("browse") == 1;
            }
        });
        // The right title-bar button is the heart that collects the article.
        details.findViewById(R.id.rightbtn).performClick();
        Jobs.until("the article was not collected", new Jobs.Condition() {
            public boolean holds() {
                return !server.getData().list("collections").isEmpty();
            }
        });
        // The first stored collection must point at this article and at the signed-in member's
        // server id.
        JSONObject kept = server.getData().list("collections").get(0);
        assertEquals(article.getString("articleid"), kept.getString("targetid"));
        assertEquals(server.getData().findUser("13800000000").id, kept.getString("userid"));
    }
}
