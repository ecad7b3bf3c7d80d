package net.zenvotro.wincrm.frame.ecommerce.activity;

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
import android.widget.TextView;

import java.util.Collections;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.stubserver.StubServer;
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
 * Job 7, a product of the mall tab (FC_3110): its page shows the product's name and price and
 * its description under the detail tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_3110_ProductionDetailShowTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FC_3110_ProductionDetailShow.class);
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TreeItem load(String treeCode) throws InterruptedException {
        final TreeItem[] loaded = new TreeItem[1];
        TreeLoader loader = new TreeLoader(app, treeCode);
        loader.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int res, TreeItem node) {
                if (loaded[0] == null && node != null) {
                    loaded[0] = node;
                }
            }
        });
        loader.startLoad();
        long end = System.currentTimeMillis() + 20000;
        while (loaded[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("tree node " + treeCode + " not loaded", loaded[0]);
        return loaded[0];
    }

    @Test
    public void productPageShowsNamePriceAndDetail() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(load("mall"), load("mall_P2"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_3110_ProductionDetailShow.class.getName(), opened.getComponent().getClassName());
        FC_3110_ProductionDetailShow screen = Robolectric.buildActivity(FC_3110_ProductionDetailShow.class, opened)
                .setup().get();
        TextView price = (TextView) screen.findViewById(R.id.product_price);
        long end = System.currentTimeMillis() + 20000;
        while (!price.getText().toString().startsWith("￥") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("￥20.5", price.getText().toString());
        assertEquals("Product 2", ((TextView) screen.findViewById(R.id.product_serial_name)).getText().toString());
        TextView detail = (TextView) screen.findViewById(R.id.product_tab_content_detail_text);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Description of product 2", detail.getText().toString());
        // without a buy address the buy button stays hidden
        assertTrue(screen.findViewById(R.id.product_buy_now).getVisibility() != View.VISIBLE);
    }
}
