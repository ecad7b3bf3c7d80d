/*
 * Checks the start page advert across two launches. Each launch builds StartFragmentActivity and
 * pumps the main looper until the application records a started activity, tapping the welcome
 * page's enter button once if it appears. The first launch must not go to the advert: it fetches
 * the adverts and saves the image in the background, so the helper polls until the image file is
 * not empty and the startpage_ad preference is set. The next launch goes to AdvertActivity, which
 * after its delay starts a tab activity. An advert whose end date has passed sends the next launch
 * straight to the tabs.
 */
package net.zenvotro.wincrm.frame.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start page advert: the first start asks the stand-in for its adverts (ScreenInfoRequest) and
 * downloads their images; the next start shows them in AdvertActivity before the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Reports StartFragmentActivity as the top activity of the one running task in the shadow
        // ActivityManager, for any code that inspects the running tasks.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, StartFragmentActivity.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theNextStartShowsTheServersAdvertThenTheMainTabs() throws Exception {
        firstStartSavesTheAdvert();

        Intent next = start();
        assertEquals(AdvertActivity.class.getName(), next.getComponent().getClassName());
        Activity advert = Robolectric.buildActivity(AdvertActivity.class, next).setup().get();
        assertNotNull(((ImageView) advert.findViewById(R.id.advert_img)).getDrawable());
        assertEquals("Winter offer", ((TextView) advert.findViewById(R.id.jump_explain)).getText().toString());

        // after its two seconds the advert gives way to the main tabs
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent main = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("the advert moved on to no screen", main);
        // Only the class name's suffix is checked, so any activity whose name ends in TabActivity
        // passes; on failure the message shows the actual name.
        assertTrue(main.getComponent().getClassName(), main.getComponent().getClassName().endsWith("TabActivity"));
    }

    @Test
    public void anAdvertPastItsEndIsNotShown() throws Exception {
        // Sets the first advert's end date to a day already past before the first launch fetches
        // it, so the saved advert has expired by the next launch.
        server.getData().list("adverts").get(0).put("advertEndTime", "2020-12-31");
        firstStartSavesTheAdvert();
        assertTrue(start().getComponent().getClassName().endsWith("TabActivity"));
    }

    private void firstStartSavesTheAdvert() throws Exception {
        Intent first = start();
        assertTrue("first start went to " + first.getComponent(),
                !first.getComponent().getClassName().equals(AdvertActivity.class.getName()));
        // the first start fetched the adverts and saves their images in the background
        File image = new File(StoragePaths.adDir + "winter.png");
        // Polls for up to 20 seconds of wall time. Each pass advances the main looper by 200 ms
        // and then sleeps 50 ms, giving background download threads real time to progress.
        long end = System.currentTimeMillis() + 20000;
        while (!(image.length() > 0 && PreferenceStore.getString(app, "startpage_ad") != null)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Only the image is asserted. If the preference never appears, the loop ends at its
        // deadline and the test goes on.
        assertTrue("advert image saved", image.length() > 0);
    }

    /** Starts the launcher, taps "Enter" on the welcome page if shown, returns where it goes. */
    private Intent start() throws Exception {
        StartFragmentActivity start = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
        Intent next = null;
        boolean entered = false;
        // Gives up after 60 seconds of wall time. Each pass advances the looper by 500 ms so that
        // delayed posts run, then checks for a started activity.
        long end = System.currentTimeMillis() + 60000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            next = Shadows.shadowOf(app).getNextStartedActivity();
            View enter = start.findViewById(R.id.goto_app);
            // The entered flag keeps the button from being clicked twice. The button is clicked
            // only once it exists and is shown.
            if (!entered && enter != null && enter.isShown()) {
                entered = true;
                enter.performClick();
            }
        }
        assertNotNull("the start moved on to no screen", next);
        return next;
    }
}
