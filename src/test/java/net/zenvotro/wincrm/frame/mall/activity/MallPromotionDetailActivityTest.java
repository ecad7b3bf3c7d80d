/*
 * Opens the mall's promotion list through NaviEngine, as the app's menu does, and checks two paths
 * out of it against a StubServer started for each test. In one, a row opens its detail and the
 * share text ends with a download link that the server answers. In the other, the filter page
 * picks a category and the list reloads with that category's promotions. Data rows are counted
 * without the list's headers and footers, so row positions start at the header count. Results from
 * pages opened for a result are handed back through receiveResult.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.sharedsdk.ShareController;
import net.zenvotro.stubserver.StubServer;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * A row of the mall's promotion list (FC_3800) opens that promotion's detail with its
 * title, content and count of shops; the list's filter picks a category and the list shows its
 * promotions.
 */
@RunWith(RobolectricTestRunner.class)
public class MallPromotionDetailActivityTest {

    private StubServer server;
    /**
     * Kept for resource strings in the assertions, and for NaviEngine's node lookups.
     */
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

    /** Mall > Promotions, its list loaded. */
    private FC_3800Activity openList() throws Exception {
        // An empty host activity gives NaviEngine something to start the promotion list from. Its
        // recorded start is then built as the real screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Walks from the mall node to its promotions node; the start it records is popped just
        // below.
        NaviEngine.doAction(Jobs.node(app, "mall"), Jobs.node(app, "mall_promotions"), host, null, null);
        FC_3800Activity screen = Robolectric.buildActivity(FC_3800Activity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        // Two promotions are expected before any test acts.
        waitForRows((ListView) screen.findViewById(R.id.mall_fc3800_listview), 2);
        return screen;
    }

    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Only data rows count. For example, 4 adapter entries with 1 header and 1 footer give 2.
        while (list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() != rows
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Unlike the product list helper, this one fails the test if the count never matches
        // within 20 seconds.
        assertEquals(rows, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void promotionRowOpensItsDetail() throws Exception {
        FC_3800Activity screen = openList();
        ListView list = (ListView) screen.findViewById(R.id.mall_fc3800_listview);
        // The first data row sits right after the headers, so its position equals the header
        // count.
        int row = list.getHeaderViewsCount();
        // Passing null as the view is enough for the list's item click listener to see the
        // position and id.
        list.performItemClick(null, row, row);

        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MallPromotionDetailActivity.class.getName(), opened.getComponent().getClassName());
        MallPromotionDetailActivity detail = Robolectric.buildActivity(MallPromotionDetailActivity.class, opened)
                .setup().get();
        assertEquals("Double points week",
                ((TextView) detail.findViewById(R.id.mall_promotion_detial_title_view)).getText().toString());
        assertEquals("Double points on every scan",
                ((TextView) detail.findViewById(R.id.mall_promotion_detial_view)).getText().toString());
        // Formatted through the app's own string with 2 shops, so the check holds whatever the
        // resource's wording is.
        assertEquals(app.getString(R.string.mall_promotion_shopcount_1, 2),
                ((TextView) detail.findViewById(R.id.mall_promotion_detial_shopcount_view)).getText().toString());

        // sharing it: the text ends in the app's download, which the stand-in's box serves
        detail.findViewById(R.id.mall_promotion_detial_shops_share).performClick();
        // Built from the running server's port, so it matches the address the share text was
        // given.
        String link = "http://127.0.0.1:" + server.getPort() + "/box/download/wincrm.apk";
        // Read by reflection from the share controller's private field, the only place the text is
        // visible.
        String text = ReflectionHelpers.getField(ShareController.getInstance(), "text");
        assertTrue(text, text.endsWith(" " + link));
        // Opens the link itself, so the test shows the download the text points to is served.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
    }

    @Test
    public void filterShowsThePromotionsOfACategory() throws Exception {
        FC_3800Activity screen = openList();
        ((ViewGroup) screen.findViewById(R.id.right_container)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult filter = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("filter not opened", filter);
        assertEquals(MallPromotionFilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        final MallPromotionFilterActivity filters = Robolectric.buildActivity(MallPromotionFilterActivity.class,
                filter.intent).setup().get();
        // A one-element array, so the loop's condition can both assign the found view and test it.
        final View[] gifts = new View[1];
        long end = System.currentTimeMillis() + 20000;
        // The categories load asynchronously, so the view tree is searched again after each drain
        // of the main looper until "Gifts" appears or 20 seconds pass.
        while ((gifts[0] = find(filters.findViewById(R.id.mall_fcml102_cate_v), "Gifts")) == null
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("no categories", gifts[0]);
        gifts[0].performClick();
        filters.findViewById(R.id.mall_fcml102_ok_v).performClick();
        // The filter page's result code and intent are passed on as they are, so the list sees the
        // chosen category.
        Shadows.shadowOf(screen).receiveResult(filter.intent, Shadows.shadowOf(filters).getResultCode(),
                Shadows.shadowOf(filters).getResultIntent());

        ListView list = (ListView) screen.findViewById(R.id.mall_fc3800_listview);
        // The list reloads with just the one promotion of the chosen category.
        waitForRows(list, 1);
        View item = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Gift with a tin", ((TextView) item.findViewById(R.id.item_mall_fc3800_titlev)).getText().toString());
    }

    /**
     * Depth-first search of the view tree. Returns the first TextView whose whole text equals the
     * given text, or null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof check in the loop condition stops non-group views from being walked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
