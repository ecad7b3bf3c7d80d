package net.zenvotro.wincrm.frame.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.ShadowLiveSurface;
import net.zenvotro.wincrm.frame.document.DocumentActivity;
import net.zenvotro.wincrm.frame.document.DocumentContainer;
import net.zenvotro.wincrm.frame.common.fv5100.MySurfaceView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list and grid pages that the tabs' configuration names (FV_1002 under News, FV_2001 under
 * Mall), each opened from its tab's entry, hosted by FC_9100_Setting; the meetings of Home > More
 * pages > Message list (FV_1M01), also those the server adds later; the picture browser of
 * Home > More pages (FV_5100) on a live surface, paged by swipes on its first opening (the pictures
 * arrive after the surface appears, as on a device) and after the user has left it and come back, each
 * picture once; the gift gallery (FV_5000) paging through every entry, two with one picture too; and
 * its award questions (FV_1000_AwardsQuestionView)
 * counting the members who took each quiz; and the meeting page (FV_1M02) listing its journey when
 * the meeting's start has no day.
 */
@RunWith(RobolectricTestRunner.class)
public class FV_ListGridViewsTest {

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

    /** Opens the tab's entry and waits for its page's rows. */
    private Activity open(String tab, String entry, int listId, int rows) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, tab), Jobs.node(app, entry), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        AdapterView<?> list = (AdapterView<?>) page.findViewById(listId);
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() < rows) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(rows, list.getAdapter().getCount());
        Shadows.shadowOf(app).clearNextStartedActivities();
        return page;
    }

    /** Taps the entry, scrolled to, on the screen and opens the screen it starts. */
    private ActivityController<FC_9100_Setting> tap(Activity screen, String entry) throws Exception {
        Jobs.scrollTo(screen, entry);
        Jobs.tap(screen, entry);
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(FC_9100_Setting.class, opened).setup();
    }

    /** From the start, the main tab screen with the tab tapped. */
    private Activity tab(String tab) throws Exception {
        Activity main = Jobs.start(app);
        Jobs.waitFor(main, tab);
        Jobs.tap(main, tab);
        return main;
    }

    @Test
    public void newsDigestListsItsFirstEntryAndButtonsForTheLastTwo() throws Exception {
        Activity page = tap(tab("News"), "News digest").get();
        Jobs.waitFor(page, "Today's news");
        AdapterView<?> list = (AdapterView<?>) page.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Today's news", firstText(list.getAdapter().getView(0, null, list)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.fv_1002_btm).getVisibility());

        // the buttons are as high as their pictures, and each opens its entry's screen
        final View favorites = page.findViewById(R.id.fv_1002_img1);
        final View search = page.findViewById(R.id.fv_1002_img2);
        Jobs.until("the buttons show no pictures", new Jobs.Condition() {
            public boolean holds() {
                return favorites.getHeight() > 0 && search.getHeight() > 0;
            }
        });
        favorites.performClick();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("net.zenvotro.wincrm.frame.newsmsg.FC_2D00_MyFavorites", next.getComponent().getClassName());
        search.performClick();
        next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("net.zenvotro.wincrm.frame.newsmsg.FC_4501_SearchNewsActivity", next.getComponent().getClassName());
    }

    @Test
    public void productGridOpensTheTappedProduct() throws Exception {
        Activity page = open("mall", "mall_grid", R.id.gv_images, 2);
        AdapterView<?> grid = (AdapterView<?>) page.findViewById(R.id.gv_images);
        assertEquals("Product 2", firstText(grid.getAdapter().getView(1, null, grid)));

        grid.performItemClick(null, 1, 1);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("net.zenvotro.wincrm.frame.ecommerce.activity.FC_3110_ProductionDetailShow", next.getComponent().getClassName());
        assertEquals("grid_P2", next.getBundleExtra("bundledata").getString("treecode"));
    }

    @Test
    public void messageListListsTheMeetingsTheServerAdds() throws Exception {
        Activity pages = tap(tab("Home"), "More pages").get();
        Jobs.waitFor(tap(pages, "Message list").get(), "Meeting 2");

        // the server adds a meeting; opened again (its page now served from the store, whose entries
        // are the two before), the list shows it beside the others
        server.getData().add("tree", new JSONObject().put("treecode", "page_1m01_3").put("ptreecode", "page_1m01")
                .put("fc", "FC_3110").put("name", "Message list item 3").put("version", "1")
                .put("mix", new JSONObject().put("meetingName", "Meeting 3").put("meetingDesc", "Partner day 3")
                        .put("meetingStartTime", "2026-12-23 09:00:00").toString()));
        Activity again = tap(pages, "Message list").get();
        Jobs.waitFor(again, "Meeting 3");
        assertTrue(Jobs.texts(again).toString(), Jobs.texts(again).contains("Meeting 1"));
    }

    @Test
    public void pictureBrowserDrawsItsEntriesPicturesAndPagesThroughThem() throws Exception {
        ActivityController<FC_9100_Setting> browser = tap(tap(tab("Home"), "More pages").get(), "Picture browser");
        final MySurfaceView surface = (MySurfaceView) browser.get().findViewById(R.id.mySurfaceView);
        final ShadowLiveSurface.LiveHolder holder = (ShadowLiveSurface.LiveHolder) ((ShadowLiveSurface) Shadow.extract(surface)).getFakeSurfaceHolder();
        int posted = holder.getPosted();
        Jobs.until("the browser holds its three entries' pictures", new Jobs.Condition() {
            public boolean holds() {
                return surface.getList().size() == 3;
            }
        });
        // the surface appeared with the view: the view draws the cards on it as the pictures arrive
        assertTrue(holder.getPosted() > posted);

        // on the first opening a swipe to the left, across most of the screen, turns to the next
        // picture, and one to the right back
        swipe(surface, holder, 0.9f, 0.1f);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(surface, "currentIndex"));
        swipe(surface, holder, 0.1f, 0.9f);
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(surface, "currentIndex"));

        // the user goes Home and comes back: the screen's window stops, its surface goes, and comes
        // back when the screen restarts; the view draws the pictures again and takes swipes
        browser.pause().stop();
        Jobs.idle(100);
        final int hidden = holder.getPosted();
        browser.restart().resume();
        Jobs.until("the surface did not come back", new Jobs.Condition() {
            public boolean holds() {
                return holder.getPosted() > hidden;
            }
        });
        swipe(surface, holder, 0.9f, 0.1f);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(surface, "currentIndex"));
    }

    @Test
    public void pictureBrowserShowsEachPictureOnceWhenTheUserComesBack() throws Exception {
        ActivityController<FC_9100_Setting> browser = tap(tap(tab("Home"), "More pages").get(), "Picture browser");
        final MySurfaceView surface = (MySurfaceView) browser.get().findViewById(R.id.mySurfaceView);
        Jobs.until("the browser holds its three entries' pictures", new Jobs.Condition() {
            public boolean holds() {
                return surface.getList().size() == 3;
            }
        });

        // the user goes Home and comes back: the pictures are loaded again, each shown once
        browser.pause().stop();
        Jobs.idle(100);
        browser.restart().resume();
        Jobs.idle(1000);
        assertEquals(3, surface.getList().size());
    }

    @Test
    public void pictureBrowserTakesAShorterListAfterTheUserPagedToTheLast() throws Exception {
        ActivityController<FC_9100_Setting> browser = tap(tap(tab("Home"), "More pages").get(), "Picture browser");
        final MySurfaceView surface = (MySurfaceView) browser.get().findViewById(R.id.mySurfaceView);
        final ShadowLiveSurface.LiveHolder holder = (ShadowLiveSurface.LiveHolder) ((ShadowLiveSurface) Shadow.extract(surface)).getFakeSurfaceHolder();
        Jobs.until("the browser holds its three entries' pictures", new Jobs.Condition() {
            public boolean holds() {
                return surface.getList().size() == 3;
            }
        });
        // four pictures, and the user pages to the last one
        List<Bitmap> four = new ArrayList<Bitmap>(surface.getList());
        four.add(four.get(0));
        surface.setBitmapsAndReset(four);
        swipe(surface, holder, 0.9f, 0.1f);
        swipe(surface, holder, 0.9f, 0.1f);
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(surface, "currentIndex"));
        // the pictures are handed over again, three this time: the browser starts over at its
        // first pages
        surface.setBitmapsAndReset(new ArrayList<Bitmap>(four.subList(0, 3)));
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(surface, "currentIndex"));
    }

    @Test
    public void giftGalleryPagesThroughEveryEntryWhenTwoShareAPicture() throws Exception {
        server.getData().find("tree", "treecode", "page_5000_2").put("image", "/image/3366CC.png");
        Activity gallery = tap(tap(tab("Home"), "More pages").get(), "Gift gallery").get();
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        Jobs.until("the gallery does not page through both entries", new Jobs.Condition() {
            public boolean holds() {
                return pager.getAdapter().getCount() == 2;
            }
        });
    }

    /**
     * Swipes across the middle of the surface from one share of its width to another, and waits until
     * the turn of the page is drawn and has ended (its timer lays the cards out again, draws them and
     * stops): a frame drawn after the test's end finds the host's canvases gone.
     */
    private static void swipe(final MySurfaceView surface, final ShadowLiveSurface.LiveHolder holder, float from, float to) throws Exception {
        final int shown = holder.getPosted();
        final Object restingCard = ReflectionHelpers.getField(surface, "cardOrigin");
        float y = surface.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, surface.getWidth() * from, y, 0));
        for (int i = 1; i <= 8; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, surface.getWidth() * (from + (to - from) * i / 8), y, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, surface.getWidth() * to, y, 0));
        Jobs.until("the turn of the page is not drawn", new Jobs.Condition() {
            public boolean holds() {
                return holder.getPosted() > shown + 8;
            }
        });
        Jobs.until("the turn of the page did not end", new Jobs.Condition() {
            public boolean holds() {
                return ReflectionHelpers.getField(surface, "cardOrigin") != restingCard;
            }
        });
        int drawn;
        do {
            drawn = holder.getPosted();
            Jobs.idle(100);
        } while (holder.getPosted() != drawn);
    }

    @Test
    public void meetingPageListsItsJourneyWhenItsStartHasNoDay() throws Exception {
        server.getData().find("tree", "treecode", "page_1m02").put("meetingStartTime", "2026-12");
        Activity page = tap(tap(tab("Home"), "More pages").get(), "Chat list").get();
        Jobs.waitFor(page, "Chat list item 2");
    }

    @Test
    public void awardQuestionsCountTheMembersWhoTookEachQuiz() throws Exception {
        assertEquals(0, Jobs.login(app, "13800000000", "123456", 0));
        Activity page = open("home_pages", "page_awards", R.id.list, 2);
        final AdapterView<?> list = (AdapterView<?>) page.findViewById(R.id.list);
        // with the quizzes' records the rows show their points too
        Jobs.until("the quizzes' counts did not arrive", new Jobs.Condition() {
            public boolean holds() {
                return row(list, 0).size() == 3;
            }
        });
        assertTrue(row(list, 0).toString(), row(list, 0).contains("0\tjoined"));

        // the member takes quiz 1: its form, answered and sent
        list.getChildAt(0).performClick();
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        Activity quiz = Robolectric.buildActivity(DocumentActivity.class, opened).setup().get();
        Jobs.waitFor(quiz, "Question 3 of quiz 1");
        answer(quiz.getWindow().getDecorView());
        ((DocumentContainer) quiz.findViewById(R.id.doc_container)).getApplyBtn().performClick();
        Jobs.until("the quiz reached no server", new Jobs.Condition() {
            public boolean holds() {
                return !server.getData().list("docResults").isEmpty();
            }
        });

        // back on the list, quiz 1 counts the member, quiz 2 no one
        Activity again = open("home_pages", "page_awards", R.id.list, 2);
        final AdapterView<?> rows = (AdapterView<?>) again.findViewById(R.id.list);
        Jobs.until("quiz 1 does not count its member", new Jobs.Condition() {
            public boolean holds() {
                return row(rows, 0).contains("1\tjoined");
            }
        });
        assertTrue(row(rows, 1).toString(), row(rows, 1).contains("0\tjoined"));
    }

    /** The texts the list's row at the position shows. */
    private static List<String> row(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null ? new ArrayList<String>() : Jobs.texts(row);
    }

    /** Fills every answer field of the quiz. */
    private static void answer(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setText("My answer");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            answer(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = firstText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
