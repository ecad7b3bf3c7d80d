package net.zenvotro.wincrm.frame.ams;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.action.ActionReceiver;
import net.zenvotro.winbase.action.ActionService;
import net.zenvotro.winbase.download.DownloadService;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.sync.SyncAction;
import net.zenvotro.winbase.sync.SyncService;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.activity.FC_4210_ContentMgrActivity;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The vote screen: a content page whose node has a guide address opens its downloaded rows on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageVoteActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer, the cache and the image loader
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        CacheDirs.createCacheDirs();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The sync, then the 398 action's alarm as Android fires it, running the service it starts. */
    private void syncAndRun398() throws Exception {
        Intent intent = new Intent(app, SyncService.class);
        intent.putExtra(SyncAction.getSyncAction(), 3);
        SyncService sync = Robolectric.buildService(SyncService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(sync, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final Intent[] alarm = new Intent[1];
        Jobs.until("no alarm for the 398 action", new Jobs.Condition() {
            public boolean holds() {
                for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
                    if (Shadows.shadowOf(scheduled.operation).getSavedIntent().getIntExtra("type", 0) == 398) {
                        alarm[0] = Shadows.shadowOf(scheduled.operation).getSavedIntent();
                    }
                }
                return alarm[0] != null;
            }
        });
        new ActionReceiver().onReceive(app, alarm[0]);
        final Intent[] start = new Intent[1];
        Jobs.until("action service not started", new Jobs.Condition() {
            public boolean holds() {
                Intent next = Shadows.shadowOf(app).getNextStartedService();
                if (next != null && ActionService.class.getName().equals(next.getComponent().getClassName())) {
                    start[0] = next;
                }
                return start[0] != null;
            }
        });
        ActionService service = Robolectric.buildService(ActionService.class, start[0]).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, start[0]));
    }

    @Test
    public void theLastRowBelowTheListsHeaderOpensOnItself() throws Exception {
        server.getData().find("tree", "treecode", "home_articles").put("guideurl", "/page/vote.html");
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        syncAndRun398();
        Bundle node = new Bundle();
        node.putString("treecode", "home_articles");
        node.putString("fccode", "FC_4210");
        node.putString("fvcode", "FV_1003");
        Intent intent = new Intent(app, FC_4210_ContentMgrActivity.class);
        intent.putExtra("bundledata", node);
        FC_4210_ContentMgrActivity screen = Robolectric.buildActivity(FC_4210_ContentMgrActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // the list's header row comes first, then the two downloads; the last opens once its file is in
        long end = System.currentTimeMillis() + 30000;
        while (!(list.getItemAtPosition(list.getCount() - 1) instanceof ContentItem && list.getCount() == 3
                && new File(((ContentItem) list.getItemAtPosition(2)).getDescription()).exists())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ContentItem last = (ContentItem) list.getItemAtPosition(2);
        list.performItemClick(null, 2, 2);
        ImageVoteActivity vote = (ImageVoteActivity) Jobs.open(Shadows.shadowOf(screen).getNextStartedActivity());
        assertEquals(last.getTitle(), ((TitleBarView) vote.findViewById(R.id.title_bar)).getTitleView().getText().toString());
    }
}
