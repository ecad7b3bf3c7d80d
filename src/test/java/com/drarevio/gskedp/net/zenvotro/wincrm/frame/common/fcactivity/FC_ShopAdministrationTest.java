package com.drarevio.gskedp.net.zenvotro.wincrm.frame.common.fcactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.FC_GSKPersonData;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Campaigns: Me > Shop administration opens the store's managers page (FC_ShopAdministration, in
 * the gsk registry), which lists the clerks of the member's store.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_ShopAdministrationTest {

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

    @Test
    public void shopAdministrationOpens() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_shop"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_ShopAdministration.class.getName(), opened.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(FC_ShopAdministration.class, opened).setup().get();
        // the store's clerks: the BA under the member's business licence
        Jobs.waitFor(page, "BA Lin");
        // (the screen names its title by resource name, same_store_manager; the node's name follows)
        Jobs.waitFor(page, "Shop administration");
        assertFalse(page.isFinishing());

        // the clerk opens the clerk's page, where the member, the store's manager, may delete the clerk
        ((android.widget.ListView) page.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.list)).performItemClick(null, 0, 0);
        Intent clerk = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(FC_GSKPersonData.class.getName(), clerk.getComponent().getClassName());
        Activity person = Robolectric.buildActivity(FC_GSKPersonData.class, clerk).setup().get();
        assertEquals(android.view.View.VISIBLE, person.findViewById(com.drarevio.gskedp.net.zenvotro.wincrm.R.id.second_btn).getVisibility());
    }
}
