/*
 * Exercises QaRequest directly against a StubServer, without any screen, and checks what QaStore
 * keeps. setUp starts the server and repeats the application's start-up by reflection and init
 * calls. It then puts a new QaDbHelper into QaStore's static db, so each test writes to a database
 * in its own application. send attaches a listener, sends the request and blocks until an error
 * code arrives; waitForHot polls the hot cache because a database task fills it. The tests cover
 * the hot list and its cache, answer caching, the user's own list, an uncached search, a missing
 * question, an upgrade from version 4 and an answer holding JSON nulls.
 */
package net.zenvotro.wincrm.frame.qa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ConfigItem;
import net.zenvotro.component.protocol.datamodle.ContentBlock;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.WinCRMApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Questions and answers: the hot questions, one question's answer, the user's own
 * questions and a search, as the qa2 screens ask for them with QaRequest, against the stand-in
 * server; lists and answers are kept in QaStore for the screens to show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QaRequestTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start: its context, then the network layer
        Field context = WinCRMApp.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, app);
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        // QaStore opens its database once per process: open it in this test's application
        Class<?> helper = Class.forName("net.zenvotro.wincrm.frame.qa2.QaStore$QaDbHelper");
        Constructor<?> create = helper.getDeclaredConstructor();
        create.setAccessible(true);
        Field db = QaStore.class.getDeclaredField("db");
        db.setAccessible(true);
        // Overwriting the static field puts a new helper in place for this test; otherwise QaStore
        // would keep the one it opened first.
        db.set(null, create.newInstance());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int send(QaRequest request) throws Exception {
        // Integer.MIN_VALUE marks "no reply yet"; the one-element array lets the anonymous
        // listener write the result, since it can capture only effectively final locals.
        final int[] error = {Integer.MIN_VALUE};
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int type, ResponseParser response, String message) {
                // Only the parser's error code is kept; these tests treat 0 as success.
                error[0] = response.error;
            }
        });
        request.send(false);
        // Polls until the listener has written a code; a reply whose code happened to be MIN_VALUE
        // would look like no reply and time out.
        Jobs.until("no answer from the stand-in server", new Jobs.Condition() {
            public boolean holds() {
                return error[0] != Integer.MIN_VALUE;
            }
        });
        return error[0];
    }

    /** The cache is written on a database task; wait until it holds count items. */
    private static List<ConfigItem> waitForHot(int count) throws InterruptedException {
        // Five-second limit: when time runs out the loop returns whatever the cache holds, and the
        // caller's size assertion reports the shortfall.
        long end = System.currentTimeMillis() + 5000;
        List<ConfigItem> hot = QaStore.HotCache.getHot();
        while (hot.size() != count && System.currentTimeMillis() < end) {
            Jobs.idle(0);
            hot = QaStore.HotCache.getHot();
        }
        return hot;
    }

    /**
     * Returns each item's title; in these responses the title carries the question id such as "Q1"
     * and the subtitle carries the question text, as the assertions below show.
     */
    private static List<String> ids(List<ConfigItem> items) {
        List<String> ids = new ArrayList<String>();
        for (ConfigItem item : items) {
            ids.add(item.title);
        }
        return ids;
    }

    @Test
    public void hotQuestionsAreListedAndAnAnswerIsShownAndKept() throws Exception {
        // The constructor's argument is the user id; only the my-questions request below passes a
        // real one.
        QaRequest hot = new QaRequest("");
        hot.loadHotQuestions();
        assertEquals(0, send(hot));
        assertTrue(hot.getResult2().flag);
        // The cache is read through waitForHot because its write can land after the listener has
        // fired; the server's hot list holds two questions, Q1 among them.
        List<ConfigItem> cached = waitForHot(2);
        assertEquals(2, cached.size());
        assertTrue(ids(cached).contains("Q1"));

        QaRequest view = new QaRequest("");
        view.viewQuestion("Q1");
        assertEquals(0, send(view));
        // read is true here and false for the missing Q404 below, so it tells whether an answer
        // was obtained.
        ContentBlock answer = view.getAnswer2();
        assertTrue(answer.read);
        assertEquals("When to start solid food?", answer.title);
        assertEquals("Around 6 months.", answer.labels.get(0).value);
        // shown again without the network
        ContentBlock kept = QaStore.AnswerCache.getAnswer("Q1");
        assertTrue(kept.read);
        assertEquals("Around 6 months.", kept.labels.get(0).value);
    }

    @Test
    public void myQuestionsAreTheUsersOwnAndSearchesAreNotCached() throws Exception {
        // The id is assigned by the server, so it is looked up to ask for this account's own
        // questions.
        String userId = server.getData().findUser("13800000000").id;
        QaRequest mine = new QaRequest(userId);
        mine.loadMyQuestions();
        assertEquals(0, send(mine));
        // Exactly one item: only Q1 belongs to this user, though the server holds other questions.
        assertEquals(1, mine.getResult2().items.size());
        assertEquals("Q1", mine.getResult2().items.get(0).title);

        QaRequest search = new QaRequest("");
        search.searchQuestion("sleep");
        assertEquals(0, send(search));
        assertEquals(1, search.getResult2().items.size());
        assertEquals("How much sleep does a toddler need?", search.getResult2().items.get(0).subtitle);
        // Nothing in this test loaded hot questions and the database is new, so an empty hot cache
        // shows that the search wrote nothing to it.
        assertTrue(QaStore.HotCache.getHot().isEmpty());

        QaRequest missing = new QaRequest("");
        missing.viewQuestion("Q404");
        // A question the server does not know yields a nonzero error code, and the answer stays
        // unread.
        assertTrue(send(missing) != 0);
        assertFalse(missing.getAnswer2().read);
    }

    @Test
    public void answerIsKeptAfterAnUpgradeFromVersion4() throws Exception {
        // the question store as version 4 left it: the hot and mine tables only
        File path = RuntimeEnvironment.getApplication().getDatabasePath("qa");
        // openOrCreateDatabase does not create missing parent directories, so the databases folder
        // is made first.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table qa_hot (itemid varchar(128) primary key, title text, vote text)");
        old.execSQL("create table qa_mine (itemid varchar(128) primary key, title text, status varchar(8), vote text)");
        // setVersion sets the SQLite user version, which SQLiteOpenHelper compares with its own
        // version to decide whether to upgrade.
        old.setVersion(4);
        // The file is closed before QaStore opens it; the answer can be kept only if opening it
        // adds answer storage to these two version 4 tables.
        old.close();

        QaRequest view = new QaRequest("");
        view.viewQuestion("Q1");
        assertEquals(0, send(view));
        ContentBlock kept = QaStore.AnswerCache.getAnswer("Q1");
        assertTrue(kept.read);
        assertEquals("Around 6 months.", kept.labels.get(0).value);
    }

    @Test
    public void anAnswerWithNullValuesIsShown() throws Exception {
        // The title and summary are JSON null; they must not stop the answer from loading, and
        // cont becomes content.
        QaStore.AnswerCache.saveAnswer("Q9", "{\"title\":null,\"summary\":null,\"cont\":\"Around 6 months.\"}");
        ContentBlock kept = QaStore.AnswerCache.getAnswer("Q9");
        assertTrue(kept.read);
        assertEquals("Around 6 months.", kept.content);
    }
}
