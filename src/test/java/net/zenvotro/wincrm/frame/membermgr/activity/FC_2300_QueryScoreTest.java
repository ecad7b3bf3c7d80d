package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;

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
 * The member's score query: the screen shows the signed-in member's points as the server keeps
 * them, and sends a visitor to login first.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2300_QueryScoreTest {

    /**
     * The manifest's application, which sets the app up as on a device, and WinConfig, which
     * stores the login answer: the app finds both by name only, so they are named to be built.
     */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // the managers are process singletons: a fresh process for each test
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the screen's requests come back until the view shows text ending in expected. */
    private static String waitForText(final TextView view, final String expected) throws Exception {
        Jobs.until("no text ending in " + expected, new Jobs.Condition() {
            public boolean holds() {
                return view.getText().toString().endsWith(expected);
            }
        });
        return view.getText().toString();
    }

    @Test
    public void showsTheMembersPointsAsTheServerKeepsThem() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // points earned elsewhere since the login: the screen's sync brings them
        server.getData().findUser("13800000000").points = 175;

        FC_2300_QueryScore screen = Robolectric.buildActivity(FC_2300_QueryScore.class, new Intent())
                .setup().get();

        TextView total = (TextView) screen.findViewById(R.id.total_score);
        assertEquals(screen.getString(R.string.member_score_all_score) + "175", waitForText(total, "175"));
        assertEquals("13800000000", ((TextView) screen.findViewById(R.id.member_no)).getText().toString());
    }

    @Test
    public void aVisitorIsSentToLogin() throws Exception {
        Robolectric.buildActivity(FC_2300_QueryScore.class, new Intent()).setup();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FC_2132_Login.class.getName(), next.getComponent().getClassName());
    }
}
