/*
 * Robolectric tests that drive the challenge entry and its question flow against a local stub
 * server that is started fresh for each test and stopped after it. Each test reaches the entry
 * through NaviEngine from a plain host activity, takes the intent Robolectric recorded, and builds
 * that screen itself. Because answers, video fetches and results arrive later, the helpers idle
 * the main looper in 20-second polling loops until the expected title, dialog or started intent
 * appears. The tests check the outcome by comparing the member's points in the server's data
 * before and after a round.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ams.FV_2271_ListRanking;
import net.zenvotro.wincrm.frame.common.FC_9100_Setting;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Campaigns: Home &gt; Challenge starts the questions; right answers in a row (the boss
 * question's after its video) win the challenge and its points, a wrong one ends it, and a visitor is sent to login first (but may read
 * how it works).
 */
@RunWith(RobolectricTestRunner.class)
public class FCChallengeActivityTest {

    /** The manifest's application and WinConfig (which stores the login answer), found by name. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    /**
     * Started in setUp and stopped in tearDown; the tests read users' points and the stored
     * challenges from its data.
     */
    private StubServer server;
    private Application app;
    /**
     * Set by tap to the setting page it builds, so a test can read that page's texts after
     * tapping.
     */
    private Activity challenge;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clears the static instance fields of both managers so that whatever one test leaves in
        // them is not seen by the next.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
        // the folder for the boss question's video
        new File(StoragePaths.videosDir).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in with the given mobile and a fixed password, then asserts a current user exists so
     * later steps fail here rather than deep in the flow.
     */
    private void login(String mobile) throws InterruptedException {
        Jobs.login(app, mobile, "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    /** Opens Home &gt; Challenge and taps the view; returns the screen that opens. */
    private Intent tap(int view) throws Exception {
        // Robolectric records started activities instead of launching them, so the entry's intent
        // is captured from this host and the screen is built from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_challenge"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_9100_Setting.class.getName(), opened.getComponent().getClassName());
        challenge = Robolectric.buildActivity(FC_9100_Setting.class, opened).setup().get();
        // Lets work posted during setup run before the tap, and the second idle lets a start
        // posted by the click be recorded.
        ShadowLooper.idleMainLooper();
        challenge.findViewById(view).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent next = Shadows.shadowOf(challenge).getNextStartedActivity();
        assertNotNull("the tap opened nothing", next);
        return next;
    }

    /**
     * For a logged-in member this yields the question screen; for a visitor, the login screen.
     */
    private Intent start() throws Exception {
        return tap(R.id.start_img);
    }

    /** Waits for the question with the title, then picks the option of the letter and confirms. */
    private void answer(FV_QuestionActivity screen, String title, int option) throws InterruptedException {
        // Polls every 20 ms for up to 20 s; the assertion after the loop then reports the title
        // actually shown if it never arrived.
        TextView titleView = (TextView) screen.findViewById(R.id.question_title_tv);
        long end = System.currentTimeMillis() + 20000;
        while (!title.equals(titleView.getText().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(title, titleView.getText().toString());
        ((ViewGroup) screen.findViewById(R.id.question_rg)).getChildAt(option).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns as soon as the latest alert dialog is a different one from the given one; on timeout
     * it returns the same dialog, so the caller's message assertion fails.
     */
    private AlertDialog waitForDialog(AlertDialog shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == shown && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rightAnswersWinTheChallenge() throws Exception {
        login("13800000000");
        // Points are read from the server before the round so the final check can compare against
        // them.
        int points = server.getData().findUser("13800000000").points;
        Intent questions = start();
        assertEquals(FV_QuestionActivity.class.getName(), questions.getComponent().getClassName());
        FV_QuestionActivity screen = Robolectric.buildActivity(FV_QuestionActivity.class, questions).setup().get();

        answer(screen, "When does a baby start solid food?", 0);
        long end;
        // Passing the current latest dialog (the answer's confirm) means this waits for the dialog
        // that follows it.
        AlertDialog goOn = waitForDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Stop now and take 10 points?", Shadows.shadowOf(goOn).getMessage().toString());
        // The positive button here is followed, per the next assertion, by a further prompt rather
        // than by the result screen.
        goOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the boss question: its video is fetched, watched in the player, then its options show
        AlertDialog boss = waitForDialog(goOn);
        assertEquals("Continue the challenge?", Shadows.shadowOf(boss).getMessage().toString());
        boss.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loading layout stays visible while the boss video is fetched; this loop polls every
        // 50 ms until it is hidden.
        View loading = screen.findViewById(R.id.load_layout);
        end = System.currentTimeMillis() + 20000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("the video was not fetched", View.GONE, loading.getVisibility());
        screen.findViewById(R.id.question_img).performClick();
        Intent video = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SignPlayVideoActivity.class.getName(), video.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(SignPlayVideoActivity.class, video).setup().get();
        // The player is built separately, so its result is handed back to the question screen by
        // hand with receiveResult after the back key.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shadows.shadowOf(screen).receiveResult(video, Shadows.shadowOf(player).getResultCode(), null);

        answer(screen, "How often is a baby weighed in the first year?", 1);
        Intent result = null;
        end = System.currentTimeMillis() + 20000;
        // Polls until the question screen starts another activity, consuming the intent as it
        // does.
        while (result == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            result = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("no result shown", result);
        assertEquals(FV_GameResultActivity.class.getName(), result.getComponent().getClassName());
        // The win is expected as 0; the -1 default shows up if the extra is missing.
        assertEquals(0, result.getIntExtra("game_result", -1));
        // For example, a member who starts with 100 points must end with 130.
        assertEquals(points + 30, server.getData().findUser("13800000000").points);
    }

    @Test
    public void aWrongAnswerEndsTheChallenge() throws Exception {
        login("13800000000");
        int points = server.getData().findUser("13800000000").points;
        // Option 1 is the wrong answer to the first question here, where option 0 was right.
        FV_QuestionActivity screen = Robolectric.buildActivity(FV_QuestionActivity.class, start()).setup().get();
        answer(screen, "When does a baby start solid food?", 1);
        // Kept so the loop can skip this confirm dialog and wait only for a newer one.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        long end = System.currentTimeMillis() + 20000;
        String shown = null;
        while (shown == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // getLatestDialog covers any Dialog, not only alert dialogs, so the failure notice is
            // found by searching its window's views for the text.
            if (ShadowAlertDialog.getLatestDialog() != confirm && ShadowAlertDialog.getLatestDialog() != null) {
                shown = text(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "Challenge failed");
            }
        }
        assertEquals("Challenge failed", shown);
        // A failed round leaves the member's points as they were.
        assertEquals(points, server.getData().findUser("13800000000").points);
    }

    @Test
    public void aVisitorIsSentToLoginButMayReadHowItWorks() throws Exception {
        // No login in this test, so the start button leads to the login screen.
        assertEquals(FC_2132_Login.class.getName(), start().getComponent().getClassName());
        // tap opens a fresh setting page; the intro button opens the web page even for a visitor.
        Intent intro = tap(R.id.action_introduce_btn);
        assertEquals(BridgewebViewActivity.class.getName(), intro.getComponent().getClassName());
    }

    @Test
    public void entriesShowTheirWordsAndRankingOpens() throws Exception {
        login("13800000000");
        Intent ranking = tap(R.id.ranking_btn);
        assertEquals(FV_2271_ListRanking.class.getName(), ranking.getComponent().getClassName());
        List<String> shown = Jobs.texts(challenge);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("How it works", "Ranking")));
    }

    @Test
    public void aRoundThatCannotBeLoadedEndsTheWaitingDialog() throws Exception {
        login("13800000000");
        // The controller is kept so the page can later be taken through lifecycle steps.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "home"), Jobs.node(app, "home_challenge"), host, null, null);
        ActivityController<FC_9100_Setting> page = Robolectric.buildActivity(FC_9100_Setting.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup();
        // Passes once the server has stored at least one challenge and the latest dialog exists
        // and is dismissed.
        Jobs.until("the round was not loaded", new Jobs.Condition() {
            public boolean holds() {
                // the waiting dialog may be shown after the server has the round
                Dialog shown = ShadowDialog.getLatestDialog();
                return !server.getData().list("challenges").isEmpty() && shown != null && !shown.isShowing();
            }
        });
        // the member comes back to the page with the network gone: the round request fails
        server.stop();
        // Pause, stop, restart, start and resume is the order Android uses when a stopped activity
        // returns; the wait after it needs the latest dialog to be dismissed.
        page.pause().stop().restart().start().resume();
        Jobs.until("the waiting dialog stayed up", new Jobs.Condition() {
            public boolean holds() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /**
     * Depth-first search that returns the wanted text if any TextView in the tree shows exactly
     * it, otherwise null, so the caller's loop keeps polling.
     */
    private static String text(android.view.View view, String wanted) {
        if (view instanceof TextView && wanted.equals(((TextView) view).getText().toString())) {
            return wanted;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
