package net.zenvotro.wincrm.frame.newsmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;
import net.zenvotro.wincrm.winjsbridge.BridgeWebViewContentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * News: searching the news by a word lists the server's news holding it; a news item
 * opened from the results is listed in the browse history, which adds its next page on "Load
 * more". The latest news lists the news of its page's tag; a news item opens its page on the
 * server, and one referred to a node the server lacks closes its waiting dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_4501_SearchNewsActivityTest {

    /** The manifest's application and WinConfig are found by name only, so they are named here. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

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

    /** A news screen opened from a node of the news tab. */
    private <T extends Activity> T open(Class<T> cls) {
        return open(cls, "news_N1");
    }

    private <T extends Activity> T open(Class<T> cls, String treecode) {
        Bundle node = new Bundle();
        node.putString("treecode", treecode);
        Intent intent = new Intent(app, cls);
        intent.putExtra("bundledata", node);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The titles of the news rows, once there are count of them. */
    private static List<String> titles(ListView list, int count) throws InterruptedException {
        List<String> titles = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        do {
            Jobs.idle(0);
            titles.clear();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof NewsItem) {
                    titles.add(((NewsItem) adapter.getItem(i)).title);
                }
            }
        } while (titles.size() != count && System.currentTimeMillis() < end);
        return titles;
    }

    @Test
    public void searchFindsNewsByWordAndHistoryListsTheOpenedOne() throws Exception {
        FC_4501_SearchNewsActivity search = open(FC_4501_SearchNewsActivity.class);
        ListView results = (ListView) search.findViewById(R.id.list);
        titles(results, 0);
        ((EditText) search.findViewById(R.id.fc_4501_search_et)).setText("Spring");
        search.findViewById(R.id.fc_4501_search_btn).performClick();
        List<String> found = titles(results, 2);
        assertEquals(Arrays.asList("Spring baby fair", "Spring sale starts"), found);

        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (results.getAdapter().getItem(i) instanceof NewsItem
                    && "Spring sale starts".equals(((NewsItem) results.getAdapter().getItem(i)).title)) {
                results.performItemClick(null, i, i);
            }
        }

        FC_2E00_MyBrowseHistory history = open(FC_2E00_MyBrowseHistory.class);
        assertEquals(Collections.singletonList("Spring sale starts"), titles((ListView) history.findViewById(R.id.list), 1));
    }

    @Test
    public void historyLoadsItsNextPageOnLoadMore() throws Exception {
        // 25 news opened, as opening a news item keeps it (20 a page)
        for (int i = 1; i <= 25; i++) {
            NewsItem item = new NewsItem();
            item.parseJson2("{\"aticleId\":\"H" + i + "\",\"title\":\"Opened " + i + "\"}");
            NewsCache.getInstance(app).saveArticle(item, String.format("2020-01-01 10:%02d:00", i));
        }
        FC_2E00_MyBrowseHistory history = open(FC_2E00_MyBrowseHistory.class);
        ListView list = (ListView) history.findViewById(R.id.list);
        assertEquals(20, titles(list, 20).size());

        Jobs.scrollTo(history, app.getString(R.string.xlistview_footer_hint_normal));
        Jobs.tap(history, app.getString(R.string.xlistview_footer_hint_normal));
        // page 2 is added below page 1 (the history may also hold a news item opened before)
        int kept = NewsCache.getInstance(app).queryStoredArticles(1, 100).size();
        List<String> shown = titles(list, kept);
        assertEquals(shown.toString(), kept, shown.size());
        assertEquals("Opened 1", shown.get(kept - 1));
    }

    @Test
    public void latestNewsListsTheNewsOfItsTagAndOpensOnesPage() throws Exception {
        FC_4500_NewsActivity latest = open(FC_4500_NewsActivity.class, "home_news");
        ListView list = (ListView) latest.findViewById(R.id.list);
        List<String> shown = titles(list, 4);
        assertEquals(shown.toString(), 4, shown.size());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof NewsItem
                    && "Vaccine day at the clinic".equals(((NewsItem) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent detail = Shadows.shadowOf(latest).getNextStartedActivity();
        assertEquals(BridgeWebViewContentActivity.class.getName(), detail.getComponent().getClassName());
        // the detail page loads the news' page from the server: its title and text
        URLConnection page = new URL(detail.getStringExtra("contentdir")).openConnection();
        Scanner body = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A");
        assertEquals("<html><body><h1>Vaccine day at the clinic</h1><p>News text 2</p></body></html>", body.next());
        body.close();
    }

    @Test
    public void newsReferredToANodeTheServerLacksClosesItsWaitingDialog() throws Exception {
        // a page like the latest news (a node not seen before) that refers its news to a node the server lacks
        JSONObject page = new JSONObject(server.getData().find("tree", "treecode", "home_news").toString());
        server.getData().add("tree", page.put("treecode", "news_referred").put("refertreecode", "news_gone"));
        FC_4500_NewsActivity latest = open(FC_4500_NewsActivity.class, "news_referred");
        ListView list = (ListView) latest.findViewById(R.id.list);
        titles(list, 4);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof NewsItem) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        final Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        Jobs.until("waiting dialog still up", new Jobs.Condition() {
            public boolean holds() {
                return !waiting.isShowing();
            }
        });
    }
}
