/*
 * Checks with Robolectric that ScoreAnimator shows queued rewards as dialogs one at a time, in the
 * order they arrive, including rewards that come just as the previous reward's time runs out. The
 * test drives the main looper and the shadow clock itself and reads back what was shown through
 * shownUntil. shownUntil also fails at once if two dialogs are showing together. Each reward's
 * icon points at a missing file, so every dialog's visible text is the reward's info string, which
 * texts() gathers from the dialog's view tree.
 */
package net.zenvotro.component.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.protocol.datamodle.RewardItem;
import net.zenvotro.winbase.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The reward dialogs the main screen shows when points are earned (its BA_ANIMATION broadcast):
 * one at a time, each for three seconds; a reward whose picture does not load shows its text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScoreAnimatorTest {

    private ScoreAnimator animator;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // AppContext is initialised first so that ScoreAnimator and the image loader can find the
        // application.
        AppContext.init(app);
        // The image loader is a process-wide singleton, so an instance set up by an earlier test
        // is destroyed and then configured again for this test's application.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // A handler on the main looper means ScoreAnimator's posted work runs only when the test
        // idles that looper.
        animator = new ScoreAnimator(main, new Handler(Looper.getMainLooper()));
    }

    /** New rewards that come while a reward is shown follow it, each shown alone. */
    @Test
    public void rewardsThatComeWhileOneIsShownFollowIt() throws Exception {
        // The first reward is queued alone, so it shows at once.
        animator.showScores(Arrays.asList(reward("A")));
        shownUntil("A");
        // the shown reward's time is up as the next rewards come
        ShadowLooper.idleMainLooper();
        // Advancing by exactly 3000 ms makes reward A's three-second time due just as B and C are
        // queued, which is the case this test covers.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        animator.showScores(Arrays.asList(reward("B"), reward("C")));
        // shownUntil lists the text of every dialog shown so far, so A, B, C in that order means
        // each reward was shown after the one before it.
        assertEquals(Arrays.asList("A", "B", "C"), shownUntil("C"));
    }

    private static RewardItem reward(String text) {
        RewardItem item = new RewardItem();
        item.setType("0");
        // The icon URL names a file that does not exist, so the picture fails to load and the
        // dialog falls back to the reward's text.
        item.setIcon("file:///no/such/" + text + ".png");
        item.setInfo(text);
        return item;
    }

    /** Runs the main looper until a dialog shows the text; gives what the dialogs showed, in order. */
    private static List<String> shownUntil(String text) throws Exception {
        // The wait is capped at 20 seconds of wall-clock time. On timeout the list gathered so far
        // is returned, and the caller's assertEquals then fails.
        long end = System.currentTimeMillis() + 20000;
        List<String> shown = new ArrayList<String>();
        while (!shown.contains(text) && System.currentTimeMillis() < end) {
            // Idling by 100 ms of looper time per round moves the clock forward, so the animator's
            // timed callbacks fire.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The short real sleep gives the image loader's background threads time to fail the
            // load and post back to the main looper.
            Thread.sleep(20);
            // The list is rebuilt from all shown dialogs each round, so a text is never counted
            // twice.
            shown.clear();
            int showing = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                shown.addAll(texts(dialog.getWindow().getDecorView()));
                showing += dialog.isShowing() ? 1 : 0;
            }
            // This is checked on every round, not just at the end, so a brief overlap of two
            // showing dialogs is still caught.
            assertTrue("two rewards shown at once: " + shown, showing <= 1);
        }
        return shown;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Empty TextViews are skipped, so only text a user could read is collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
