/*
 * Sets the member's birthday and place on the StubServer, logs in, and follows the navigation from
 * the member centre node to the info node to reach the info screen. The test first checks that
 * NaviEngine starts FC_2206_MemberInfo_Show. It then builds that screen from the very intent
 * NaviEngine started and reads the name, gender, birthday and place it shows. The profile is
 * changed before login so the logged-in user carries the new values.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Me &gt; Member centre &gt; Member info shows the signed-in member's profile as the
 * server keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2206_MemberInfo_ShowTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clears the cached singletons so the login below builds them again for this test's
        // application.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void memberInfoShowsTheProfileTheServerKeeps() throws Exception {
        // the member screens keep a birthday in the form yyyyMMdd and a place by its division codes
        server.getData().findUser("13800000000").profile.put("birthday", "19900101")
                .put("provinceId", "310000").put("cityId", "310100");
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // A plain Activity is the host NaviEngine starts from; Robolectric records the start
        // instead of running it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member_center"), Jobs.node(app, "center_info"), host, null, null);
        // The recorded intent keeps whatever extras NaviEngine added, so building the screen from
        // it gives the screen the same input as in the app.
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2206_MemberInfo_Show.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FC_2206_MemberInfo_Show.class, opened).setup().get();

        // The name line shows the same number used to log in, and gender shows the male string.
        assertEquals("13800000000", text(screen, R.id.meminfo_profile_name));
        assertEquals(screen.getString(R.string.user_gender_male), text(screen, R.id.user_gender));
        // The stored yyyyMMdd birthday is shown with dashes between year, month and day.
        assertEquals("1990-01-01", text(screen, R.id.user_birthday));
        // The place line shows the names for the stored province and city codes, separated by a
        // space.
        assertEquals("\u4e0a\u6d77\u5e02 \u4e0a\u6d77\u5e02", text(screen, R.id.user_loc));
    }

    /**
     * Returns a TextView's text as a String for comparison.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
