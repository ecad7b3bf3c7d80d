/*
 * Exercises NewsStore directly on a store rebuilt for each test after its static instance is
 * cleared through reflection. visit builds a HistoryEntry from a parsed NewsItem and returns what
 * saveHistory returns. The first test checks that a repeat visit returns 0, that listHistory
 * orders newest first and that getNewsItem gives an empty item for an unknown id. The second test
 * checks that saving a page under an existing tag replaces its content but keeps the page number
 * the newer copy does not set.
 */
package net.zenvotro.wincrm.frame.newsmsg.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.List;

import net.zenvotro.wincrm.frame.newsmsg.model.HistoryEntry;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsArticle;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * News: the browse history (FC_2E00) and the offline copy of a news page (FC_4500) that
 * NewsCache keeps in news.db through NewsStore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsStoreTest {

    private NewsStore store;

    @Before
    public void setUp() throws Exception {
        // Reflection sets the private static instance to null so getInstance builds a new store
        // for this test's application instead of reusing the previous test's.
        Field instance = NewsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        store = NewsStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /** What NewsCache.saveArticle stores when an article is opened. */
    private long visit(String id, String title, String time) throws Exception {
        NewsItem item = new NewsItem();
        // The JSON keys are the ones parseJson2 reads; modual comes back as the listed item's
        // module field, which the first test checks.
        item.parseJson2("{\"aticleId\":\"" + id + "\",\"title\":\"" + title + "\",\"modual\":\"news\"}");
        HistoryEntry entry = new HistoryEntry();
        entry.setArticleId(item.getArticleId());
        entry.setContent(item.toJson().toString());
        entry.setBrowsingTime(time);
        // The tests read a positive return as a stored row and 0 as a refused duplicate of an
        // article already in the history.
        return store.saveHistory(entry);
    }

    @Test
    public void browseHistoryListsEachArticleOnceNewestFirst() throws Exception {
        assertTrue(visit("N1", "Spring care tips", "2026-12-01 10:00:00") > 0);
        assertTrue(visit("N2", "Baby sleep", "2026-12-03 09:00:00") > 0);
        // opening N1 again keeps the first visit
        assertEquals(0, visit("N1", "Spring care tips", "2026-12-05 08:00:00"));

        // Page 1 with 20 per page holds both articles. N1 sorts last because the time kept for it
        // is its earlier first visit, not the later repeat.
        List<NewsItem> history = store.listHistory(1, 20);
        assertEquals(2, history.size());
        assertEquals("N2", history.get(0).getArticleId());
        assertEquals("Baby sleep", history.get(0).getTitle());
        assertEquals("2026-12-03 09:00:00", history.get(0).getTime());
        assertEquals("N1", history.get(1).getArticleId());
        assertEquals("2026-12-01 10:00:00", history.get(1).getTime());
        assertEquals("news", history.get(1).module);

        NewsItem one = store.getNewsItem("N2", "history_table");
        assertEquals("Baby sleep", one.getTitle());
        // An unknown id yields an item whose article id is null rather than a null item, so
        // callers must check getArticleId.
        assertNull(store.getNewsItem("N9", "history_table").getArticleId());
    }

    @Test
    public void offlinePageIsReplacedButKeepsFieldsTheNewCopyLacks() {
        NewsArticle page = new NewsArticle();
        page.setTag("tag:health");
        page.setPageNum("2");
        page.setContent("{\"article\":[{\"aticleId\":\"N1\"}],\"page\":\"2\"}");
        store.saveArticle(page);

        NewsArticle newer = new NewsArticle();
        newer.setTag("tag:health");
        newer.setContent("{\"article\":[{\"aticleId\":\"N3\"}]}");
        store.saveArticle(newer);

        NewsArticle stored = store.getArticle("tag:health");
        assertEquals("{\"article\":[{\"aticleId\":\"N3\"}]}", stored.getContent());
        // The page number survives although newer never set one, so saveArticle carries over
        // fields the new copy leaves unset.
        assertEquals("2", stored.pageNum);
        // An unknown tag gives an article with null content, not a null article.
        assertNull(store.getArticle("tag:other").getContent());
    }
}
