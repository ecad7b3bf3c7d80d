/*
 * Drives the mall's product list screen under Robolectric against a StubServer started fresh for
 * each test. Each test puts a ProductFilter into TempData, builds the screen and waits for its
 * list to fill before it acts. A filter page is opened from the intent the screen recorded when it
 * started that page for a result, and is then built as an activity of its own. Its answer is
 * handed back through receiveResult, because Robolectric does not pass results between activities
 * built separately. Several tests recreate a screen, as a rotation does, and check that it loads
 * again.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.TempData;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * The mall's product list screen asks the stand-in server for the products of the chosen
 * category and lists them; the list and its filters keep what they had when the screen turns.
 */
@RunWith(RobolectricTestRunner.class)
public class MallProdListActivityTest {

    /**
     * A new server per test, started in setUp and stopped in tearDown, so data one test changes
     * does not reach the next.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Done after the server is up and before any screen is built, since every test goes on to
        // build screens against it.
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls until the list holds exactly count Product rows or 20 seconds pass. It returns without
     * failing on timeout, so any check has to follow the call.
     */
    private static void waitFor(ListView list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (products(list).size() != count && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where the list update from the server's
            // answer is delivered. Sleeping alone would leave them queued.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last drain after the count matches or time runs out, so work posted alongside the
        // final update has run before the caller reads the list.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects only the adapter items that are Products, in adapter order, so items of any other
     * type don't count. Each call reads the adapter afresh.
     */
    private static java.util.List<Product> products(ListView list) {
        java.util.List<Product> products = new java.util.ArrayList<Product>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Product) {
                products.add((Product) item);
            }
        }
        return products;
    }

    /**
     * The category is used twice: as the filter's keyword, and as the title extra the screen
     * shows.
     */
    private MallProdListActivity open(String category) {
        ProductFilter filter = new ProductFilter();
        filter.setKeyword(category);
        // Put before the activity is built, so it is in TempData while setup() creates the screen.
        TempData.put("extra_prods_req", filter);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MallProdListActivity.class);
        intent.putExtra("extra_mall_title", category);
        // setup() takes the activity through create, start, resume and visible, so the first
        // search has been started by the time it returns.
        return Robolectric.buildActivity(MallProdListActivity.class, intent).setup().get();
    }

    @Test
    public void chosenCategoryFilterReplacesTheList() throws Exception {
        MallProdListActivity screen = open("CARE");
        ListView list = (ListView) screen.findViewById(R.id.mall_prodlist_listview);
        // The CARE search returns three seeded products; waiting here keeps the later replacement
        // from being confused with the first load.
        waitFor(list, 3);

        // the category filter page lists the server's categories; tapping "Baby food" answers with it
        screen.findViewById(R.id.mall_prodlist_cate_filter_v).performClick();
        // Pops the intent the tap recorded; a second call would return the next recorded start,
        // not this one.
        Intent filterPage = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MallProdCateFilterActivity.class.getName(), filterPage.getComponent().getClassName());
        // Built from the same intent, so the filter page receives whatever extras the list screen
        // passed to it.
        MallProdCateFilterActivity cates = Robolectric.buildActivity(MallProdCateFilterActivity.class, filterPage).setup().get();
        assertTrue(Jobs.texts(cates).toString(), Jobs.texts(cates).containsAll(java.util.Arrays.asList("Baby food", "Care")));
        // Row 0 is "Baby food", the first of the categories checked above.
        Shadows.shadowOf((ListView) cates.findViewById(R.id.mall_prod_cate_filter_listv)).performItemClick(0);
        // The filter page's own result code and intent are passed on unchanged, so the screen
        // reacts as it would to a real return.
        Shadows.shadowOf(screen).receiveResult(filterPage, Shadows.shadowOf(cates).getResultCode(), Shadows.shadowOf(cates).getResultIntent());
        // the CARE list also holds three: the new answer replaces it. Products 1, 3 and 5 are the
        // seeded FOOD products
        Jobs.until("the list is not Baby food's", new Jobs.Condition() {
            @Override
            public boolean holds() {
                java.util.List<String> names = new java.util.ArrayList<String>();
                for (Product product : products(list)) {
                    names.add(product.getProductName());
                }
                // A list equality, so both the names and their order must match: Product 1, 3, 5.
                return java.util.Arrays.asList("Product 1", "Product 3", "Product 5").equals(names);
            }
        });
        // The category button's label switches from the opened category to the one picked.
        assertEquals("Baby food", ((TextView) screen.findViewById(R.id.mall_prodlist_cate_filter_v)).getText().toString());
    }

    @Test
    public void categoryFilterKeepsItsCategoriesWhenTheScreenTurns() throws Exception {
        MallProdListActivity screen = open("CARE");
        waitFor((ListView) screen.findViewById(R.id.mall_prodlist_listview), 3);
        screen.findViewById(R.id.mall_prodlist_cate_filter_v).performClick();
        Intent filterPage = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        // the screen turns: the filter page is made again
        MallProdCateFilterActivity cates = Robolectric.buildActivity(MallProdCateFilterActivity.class, filterPage).setup().recreate().get();
        assertTrue(Jobs.texts(cates).toString(), Jobs.texts(cates).containsAll(java.util.Arrays.asList("Baby food", "Care")));
    }

    @Test
    public void listKeepsItsSearchWhenTheScreenTurns() throws Exception {
        // No title extra in this test, matching how the search page opens the list, so the
        // screen's title has to come from the filter.
        ProductFilter filter = new ProductFilter();
        filter.setKeyword("CARE");
        TempData.put("extra_prods_req", filter);
        // as the search page opens it: no title, so the filter gives it
        org.robolectric.android.controller.ActivityController<MallProdListActivity> controller = Robolectric.buildActivity(
                MallProdListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MallProdListActivity.class)).setup();
        // The first load has to finish before recreating; otherwise the test could not tell a kept
        // result from one that never loaded.
        waitFor((ListView) controller.get().findViewById(R.id.mall_prodlist_listview), 3);
        // the screen turns: the list is made again and searches again
        MallProdListActivity screen = controller.recreate().get();
        ListView list = (ListView) screen.findViewById(R.id.mall_prodlist_listview);
        // The new instance searches again, so its list starts empty and is waited on once more.
        waitFor(list, 3);
        assertEquals(3, products(list).size());
    }

    @Test
    public void conditionFilterKeepsItsGroupsWhenTheScreenTurns() throws Exception {
        MallProdListActivity screen = open("CARE");
        waitFor((ListView) screen.findViewById(R.id.mall_prodlist_listview), 3);
        screen.findViewById(R.id.mall_prodlist_filter_v).performClick();
        Intent filterPage = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        // the screen turns: the filter page is made again and asks for its groups again
        MallProdConditionActivity filter = Robolectric.buildActivity(MallProdConditionActivity.class, filterPage).setup().recreate().get();
        // Looked up on the rebuilt page, after recreate, since the view of the first instance is
        // gone.
        final ListView groups = (ListView) filter.findViewById(R.id.mall_prod_cond_listv);
        Jobs.until("the filter's groups", new Jobs.Condition() {
            @Override
            public boolean holds() {
                // Three groups, counted on the page rebuilt after the turn.
                return groups.getAdapter().getCount() == 3;
            }
        });
    }

    @Test
    public void conditionFilterKeepsOnlyTheLastChosenPriceRange() throws Exception {
        MallProdListActivity screen = open("CARE");
        // Kept so the filtered result can be read from the same view after the conditions return.
        ListView list = (ListView) screen.findViewById(R.id.mall_prodlist_listview);
        waitFor(list, 3);

        // the filter page lists the groups the stand-in computes from the CARE products
        screen.findViewById(R.id.mall_prodlist_filter_v).performClick();
        Intent filterPage = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        // Unlike the previous test, the page is not recreated; its groups are waited for as they
        // first load.
        MallProdConditionActivity filter = Robolectric.buildActivity(MallProdConditionActivity.class, filterPage).setup().get();
        final ListView groups = (ListView) filter.findViewById(R.id.mall_prod_cond_listv);
        Jobs.until("the filter's groups", new Jobs.Condition() {
            @Override
            public boolean holds() {
                return groups.getAdapter().getCount() == 3;
            }
        });
        // the price group: CARE costs 20.5, 40.5 and 60.5, so its ranges are 0-50 and 50-100.
        // The user takes 0-50, then opens the single-choice price picker again and takes 50-100
        // instead: 0-50, checked but not among the picker's rows on screen, is dropped all the same
        chooseRange(filter, groups, 0);
        // The second pick has to come back as 50-100, the row-1 range of the reopened picker.
        assertEquals("50-100", chooseRange(filter, groups, 1));
        // Row 2 of the groups is the price group. Its value text shows only the last range picked,
        // not 0-50 as well.
        assertEquals("50-100", ((TextView) groups.getAdapter().getView(2, null, groups)
                .findViewById(R.id.item_mall_prod_cond_value_v)).getText().toString());
        filter.findViewById(R.id.mall_prod_cond_ok_v).performClick();
        // An empty intent with RESULT_OK, since the test only needs the list screen to reload with
        // the chosen conditions.
        Shadows.shadowOf(screen).receiveResult(filterPage, android.app.Activity.RESULT_OK, new Intent());

        // With only 50-100 kept, of CARE's 20.5, 40.5 and 60.5 just 60.5 qualifies, so one row is
        // left.
        waitFor(list, 1);
        assertEquals("Product 6", products(list).get(0).getProductName());
    }

    /**
     * Opens the price group's picker, checks its range at the given row and taps OK; gives the
     * range's label.
     */
    private static String chooseRange(MallProdConditionActivity filter, ListView groups, int row) {
        // Position and id 2 both pick the price group, the third row. A fresh picker is opened on
        // every call.
        groups.performItemClick(null, 2, 2);
        Intent rangesPage = Shadows.shadowOf(filter).getNextStartedActivityForResult().intent;
        MallProdConditionSubActivity ranges = Robolectric.buildActivity(MallProdConditionSubActivity.class, rangesPage).setup().get();
        ListView options = (ListView) ranges.findViewById(R.id.mall_prod_cond_listv);
        // Builds the row view for the given position and takes its checkbox; its text is the range
        // label the helper returns.
        android.widget.CheckBox range = (android.widget.CheckBox) options.getAdapter().getView(row, null, options)
                .findViewById(R.id.item_mall_prod_cond_sub_chkbox);
        range.performClick();
        ranges.findViewById(R.id.mall_prod_cond_ok_v).performClick();
        // The picker's own result is not forwarded; an empty RESULT_OK intent tells the condition
        // page to read the choice back.
        Shadows.shadowOf(filter).receiveResult(rangesPage, android.app.Activity.RESULT_OK, new Intent());
        return range.getText().toString();
    }

    @Test
    public void listsTheProductsOfTheChosenCategory() throws Exception {
        // Like open("CARE"), but with the title "Care", so the title extra and the filter keyword
        // differ here.
        ProductFilter filter = new ProductFilter();
        filter.setKeyword("CARE");
        TempData.put("extra_prods_req", filter);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MallProdListActivity.class);
        intent.putExtra("extra_mall_title", "Care");
        MallProdListActivity screen = Robolectric.buildActivity(MallProdListActivity.class, intent).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.mall_prodlist_listview);
        // Waits for three Product rows; the loop below counts them again and checks each name.
        waitFor(list, 3);
        int rows = 0;
        // Walks every adapter position, skipping items that are not Products, so only product rows
        // are counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Product) {
                assertTrue(((Product) item).getProductName().startsWith("Product "));
                rows++;
            }
        }
        // products 2, 4 and 6 are the seeded CARE products
        assertEquals(3, rows);
    }
}
