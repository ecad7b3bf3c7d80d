/*
 * Drives the charm value screen the way a member reaches it. open() runs the member to
 * member_charm action through NaviEngine on a bare host activity, checks that the started intent
 * targets FC_2301_CharmValueQuery, and builds that screen from the same intent. Before each test,
 * setUp starts the StubServer and clears the UserManager and WinAccountManager singletons, so a
 * login never carries from one test into the next. The signed-in test raises the server's balance
 * after login, waits for the screen's own request to show it, then follows each of the three
 * links. The visitor test checks only the redirect to login.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.activity.FC_ML_120_Activity;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;
import net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity;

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
 * Me &gt; Charm value shows the signed-in member's point balance as the server keeps it,
 * and its links open the gifts and the rules page.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2301_CharmValueQueryTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The static instance fields are cleared before Jobs.runningTask, so the managers are
        // built again for this test's application and server instead of being reused from an
        // earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the charm screen built from the intent that navigation produced, so any extras
     * NaviEngine adds reach it. Fails at once if navigation opens any other screen.
     */
    private Activity open() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_charm"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2301_CharmValueQuery.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(FC_2301_CharmValueQuery.class, opened).setup().get();
    }

    @Test
    public void charmValueIsTheBalanceTheServerKeeps() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // points earned elsewhere since the login: the page asks the server on each visit
        server.getData().findUser("13800000000").points = 175;
        Activity screen = open();

        final TextView value = (TextView) screen.findViewById(R.id.total_score);
        // Polling is needed because the balance arrives from the server after setup. An assertion
        // made straight away would see the text before the request answers.
        Jobs.until("charm value not shown", new Jobs.Condition() {
            public boolean holds() {
                return value.getText().toString().endsWith("175");
            }
        });
        // The label is the mmbr_charm_value string followed directly by the balance, for example
        // the label plus 175, with no separator added.
        assertEquals(screen.getString(R.string.mmbr_charm_value) + "175", value.getText().toString());
        List<String> shown = Jobs.texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Gifts for charm value", "Novice tasks", "Charm value rules")));

        screen.findViewById(R.id.charm_value_for_gift).performClick();
        // Each click's intent is taken off the queue before the next click, so every assertion
        // checks the screen started by that click and not by an earlier one.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FC_ML_120_Activity.class.getName(), next.getComponent().getClassName());
        screen.findViewById(R.id.getrule).performClick();
        next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BridgewebViewActivity.class.getName(), next.getComponent().getClassName());
        screen.findViewById(R.id.novicetask).performClick();
        next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FC_NoviceTaskActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aVisitorIsSentToLogin() throws Exception {
        // No login happens in this test, so the first intent the charm screen starts is the
        // redirect to the login screen.
        Activity screen = open();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FC_2132_Login.class.getName(), next.getComponent().getClassName());
    }
}
