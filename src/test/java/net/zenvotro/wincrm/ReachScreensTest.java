package net.zenvotro.wincrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.FC_DailySignInActivity;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.frame.article.ui.ArticleListActivity;
import net.zenvotro.wincrm.frame.article.ui.ExcitingCampaignArticlesActivity;
import net.zenvotro.wincrm.frame.article.ui.MasterRingArticlesActivity;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;
import net.zenvotro.wincrm.frame.mall.activity.MallAdressNewActivity;
import net.zenvotro.wincrm.frame.mall.activity.MallAdrressManagerActivity;
import net.zenvotro.wincrm.frame.mall.activity.FC_ML_120_Activity;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2000_MemberCenterActivity;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2206_MemberInfo_Show;
import net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_BaInfoActivity;
import net.zenvotro.wincrm.frame.qa2.FCC100HotQuestionActivity;
import net.zenvotro.wincrm.frame.qa2.FCC300QANewActivity;
import net.zenvotro.wincrm.frame.qa2.QASearchActivity;
import net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity;
import net.zenvotro.wincrm.winjsbridge.WebJsBridgeArticleDetailsActivity;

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
 * Reaching the screens: from the launcher to the main tabs, then by taps on what the screens
 * show to screens the server's navigation tree offers: a Home entry of the grid
 * (Q&A, and its title button to ask a question), a screen of the gsk registry (Daily check-in),
 * page views under Home > More pages (meetings, product pages, tabs), a Mall entry (the category
 * list) and a Me entry (member centre, member info); then screens that only the manifest named (the
 * beauty advisor, the article lists and their articles), Shipping addresses' New and a live
 * broadcast entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ReachScreensTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // as on a device, the app's own task is listed as running (the stat pages ask for it)
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startReachesScreensByTaps() throws Exception {
        Activity start = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
        Intent next = null;
        boolean entered = false;
        long end = System.currentTimeMillis() + 60000;
        while (next == null && System.currentTimeMillis() < end) {
            idle(300);
            next = Shadows.shadowOf(app).getNextStartedActivity();
            // the first run shows the welcome pages: the user taps "Enter" on the last one
            View enter = start.findViewById(R.id.goto_app);
            if (!entered && enter != null && enter.isShown()) {
                entered = true;
                enter.performClick();
            }
        }
        assertNotNull("the start moved on to no screen", next);
        Activity main = Jobs.open(next);
        waitFor(main, "Daily check-in");

        // Home's grid, scrolled to the entry if need be
        Activity qa = tap(main, "Q&A", FCC100HotQuestionActivity.class);
        waitFor(qa, "When to start solid food? (12)");
        Activity search = tap(qa, "Search", QASearchActivity.class);
        tap(search, "Ask a question", FCC300QANewActivity.class);

        // the gsk screens are in the registry
        Activity signIn = tap(main, "Daily check-in", FC_DailySignInActivity.class);
        waitFor(signIn, "Total points gained: 5");

        // Home > More pages: page views of the registry, each showing the server's entries
        Activity pages = tap(main, "More pages", FC_9100_Setting.class);
        waitFor(pages, "Message list");
        waitFor(tap(pages, "Message list", FC_9100_Setting.class), "Meeting 1");
        waitFor(tap(pages, "Product pages", FC_9100_Setting.class), "Product pages item 2");
        waitFor(tap(pages, "Tab page", FC_9100_Setting.class), "Tab page item 2");

        // the mall's category list lists the server's categories
        tap(main, "Mall", null);
        Activity categories = tap(main, "Product list", FC_ML_120_Activity.class);
        waitFor(categories, "Baby food");

        tap(main, "Me", null);
        Activity center = tap(main, "Member centre", FC_2000_MemberCenterActivity.class);
        waitFor(center, "Member info");
        Activity info = tap(center, "Member info", FC_2206_MemberInfo_Show.class);
        waitFor(info, "anonymous");

        // screens that only the manifest named: the member's beauty advisor
        Activity advisor = tap(main, "My beauty advisor", FC_BA_BaInfoActivity.class);
        waitFor(advisor, "BA Lin");

        // signed in, Shipping addresses' title bar offers New: two addresses added show in its list
        assertEquals(0, Jobs.login(app, "13800000000", "123456", 0));
        Activity addresses = tap(center, "Shipping addresses", MallAdrressManagerActivity.class);
        waitFor(addresses, "ShanghaiShanghai CityHuangpu1 Example Road");
        addAddress(addresses, "Li Lei", "9 Garden Lane");
        addAddress(addresses, "Han Mei", "12 River Road");
        waitFor(addresses, "12 River Road");
        waitFor(addresses, "9 Garden Lane");

        // Home's article lists open their articles; a live broadcast entry opens its page
        tap(main, "Home", null);
        Activity list = tap(main, "Article list", ArticleListActivity.class);
        waitFor(list, "Article 1");
        tap(list, "Article 1", WebJsBridgeArticleDetailsActivity.class);
        Activity campaign = tap(main, "Campaign articles", ExcitingCampaignArticlesActivity.class);
        waitFor(campaign, "Article 3");
        tap(campaign, "Article 3", WebJsBridgeArticleDetailsActivity.class);
        Activity tips = tap(main, "Beauty tips", MasterRingArticlesActivity.class);
        waitFor(tips, "Article 2");
        Activity live = tap(main, "Live broadcast", FC_9100_Setting.class);
        waitFor(live, "The new season opens");
        tap(live, "The new season opens", BridgewebViewActivity.class);
    }

    /** Taps New on the address list, fills the form, saves, and hands its result back to the list. */
    private void addAddress(Activity addresses, String name, String address) throws Exception {
        final Activity form = tap(addresses, "New", MallAdressNewActivity.class);
        ((EditText) form.findViewById(R.id.name_et)).setText(name);
        ((EditText) form.findViewById(R.id.mobile_et)).setText("13912345678");
        ((EditText) form.findViewById(R.id.detail_address_et)).setText(address);
        ((EditText) form.findViewById(R.id.post_code_et)).setText("200001");
        form.findViewById(R.id.address_save_btn).performClick();
        Jobs.until("the form did not close", new Jobs.Condition() {
            public boolean holds() {
                return form.isFinishing();
            }
        });
        Shadows.shadowOf(addresses).receiveResult(new Intent(addresses, MallAdressNewActivity.class),
                Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
    }

    /**
     * Taps the shown view with the text (scrolling the lists to it if need be) and returns the
     * screen it opens, of the class given; with no class, a tap that opens no screen.
     */
    private Activity tap(Activity screen, String text, Class<? extends Activity> opens) throws Exception {
        View view = find(screen.getWindow().getDecorView(), text);
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        collectLists(screen.getWindow().getDecorView(), lists);
        for (int l = 0; view == null && l < lists.size(); l++) {
            for (int i = 0; view == null && i < lists.get(l).getCount(); i++) {
                lists.get(l).setSelection(i);
                idle(100);
                view = find(lists.get(l), text);
            }
        }
        assertNotNull(text + " not shown on " + screen.getClass().getSimpleName(), view);
        click(view);
        idle(1000);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (opens == null) {
            return null;
        }
        assertNotNull(text + " opened no screen", intent);
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return Jobs.open(intent);
    }

    /** A tap on a list row goes to its list; elsewhere to the first clickable view holding the text. */
    private static void click(View view) {
        View child = view;
        while (child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                break;
            }
            child = parent;
        }
        child.performClick();
    }

    private void waitFor(Activity screen, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (find(screen.getWindow().getDecorView(), text) == null && System.currentTimeMillis() < end) {
            idle(300);
        }
        List<String> texts = Jobs.texts(screen);
        assertTrue(screen.getClass().getSimpleName() + " shows " + texts, texts.contains(text));
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectLists(View view, List<AdapterView<?>> lists) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof AdapterView) {
            lists.add((AdapterView<?>) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }
}
