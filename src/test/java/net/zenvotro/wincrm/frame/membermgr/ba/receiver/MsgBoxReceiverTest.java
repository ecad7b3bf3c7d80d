/*
 * Drives MsgBoxReceiver through the alarm that ProtocolDataManager schedules, and counts
 * NEW_ARTICLE messages from MsgCenter to see when articles are announced. Each test starts a
 * StubServer and registers a listener that bumps a shared counter. It then fires the alarm's saved
 * intent as a broadcast, waits, and compares the running total. The total is cumulative across
 * alarm calls, so the expected values only grow.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.receiver;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.wincrm.Jobs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Beauty-advisor tools: the BA's half-hourly alarm reaches MsgBoxReceiver, which asks the article
 * counts of its columns (186) and announces new articles when a count changed since last time.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgBoxReceiverTest {

    private StubServer server;
    private Application app;
    /**
     * Running total for the whole test, so each assertion checks the count so far rather than the
     * count from one alarm.
     */
    private final AtomicInteger announced = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        // Every NEW_ARTICLE message adds one, whatever its sender or arguments.
        MsgCenter.addListener(MsgType.NEW_ARTICLE, new MsgListener() {
            @Override
            public void onMessage(Object sender, MsgType type, Object... args) {
                announced.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The alarm goes off: its broadcast is delivered, then the answers are awaited. */
    private void alarm(int expected) throws Exception {
        // The interval 1800 * 1000 ms is 30 minutes. The next statement takes the PendingIntent's
        // saved intent out of the shadow AlarmManager instead of waiting for real time to pass.
        ProtocolDataManager.getInstance().scheduleAlarm(System.currentTimeMillis(), 1800 * 1000, MsgBoxReceiver.class);
        Intent fired = Shadows.shadowOf(Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        // Broadcasting the saved intent delivers it to MsgBoxReceiver as the alarm would.
        app.sendBroadcast(fired);
        Jobs.idle(3000);
        assertEquals(expected, announced.get());
    }

    @Test
    public void newArticlesAreAnnouncedOnce() throws Exception {
        // The first alarm finds counts with nothing earlier to compare, and one announcement
        // brings the total to 1.
        alarm(1);
        // nothing changed: no announcement
        alarm(1);
        // A new article changes the count on the server, so the third alarm raises the total from
        // 1 to 2.
        server.getData().add("articles", new JSONObject().put("articleid", "AR9").put("article_type", "3"));
        alarm(2);
    }
}
