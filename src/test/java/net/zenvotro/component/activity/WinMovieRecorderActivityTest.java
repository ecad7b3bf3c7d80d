/*
 * Drives the takeVideo web action into the movie recorder under Robolectric. open runs the action
 * on a plain activity with a callback that stores the returned file in result, checks that the
 * recorder was started for a result with request code 1001, and builds the recorder from that
 * intent. shoot holds the shoot button down for a real delay, then releases it. The long-shot test
 * passes the recorder's result back into the same action instance that open created and expects an
 * .mp4 file name; the short-shot test expects the recorder to stay open and show a toast.
 */
package net.zenvotro.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import net.zenvotro.component.R;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.winwebaction.webaction.takeVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Content: a web page's "takeVideo" action opens the movie recorder; a shot held longer
 * than 3 seconds hands the page the recorded file, a shorter one is thrown away.
 */
@RunWith(RobolectricTestRunner.class)
public class WinMovieRecorderActivityTest {

    private Application app;
    /**
     * A one-element array so that the anonymous callback can store the file it receives.
     */
    private final String[] result = new String[1];
    /**
     * Kept so that the long-shot test can feed the result back to the very action that started the
     * recorder.
     */
    private takeVideo action;
    private Activity page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    /** The recorder as the page's action opens it. */
    private WinMovieRecorderActivity open() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        action = new takeVideo();
        // The interface info array holds one empty string.
        action.execute(page, "takeVideo", "{\"getInterfaceInfo\":[\"\"]}", new JsBridgeCallback() {
            @Override
            public void onResult(String file) {
                result[0] = file;
            }
        });
        ShadowActivity.IntentForResult started = Shadows.shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WinMovieRecorderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The long-shot test passes this same 1001 back to onActivityResult.
        assertEquals(1001, started.requestCode);
        return Robolectric.buildActivity(WinMovieRecorderActivity.class, started.intent).setup().get();
    }

    private static void shoot(View button, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Thread.sleep lets real time pass between the down and up events; the UP event's own time
        // is also set millis after the DOWN event's.
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 0, 0, 0));
        // Work posted by the release runs on the main looper before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLongShotHandsThePageTheFile() throws Exception {
        WinMovieRecorderActivity recorder = open();
        // 4500 ms is longer than the 3-second bound, so the recording is expected to be kept.
        shoot(recorder.findViewById(R.id.shoot_button), 4500);

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(recorder).getResultCode());
        Intent data = Shadows.shadowOf(recorder).getResultIntent();
        action.onActivityResult(1001, Activity.RESULT_OK, data);
        assertTrue(result[0], new File(result[0]).getName().endsWith(".mp4"));
    }

    @Test
    public void aShortShotIsThrownAway() throws Exception {
        WinMovieRecorderActivity recorder = open();
        // 500 ms is under the 3-second bound.
        shoot(recorder.findViewById(R.id.shoot_button), 500);

        assertFalse(recorder.isFinishing());
        assertEquals("视频录制时间太短", ShadowToast.getTextOfLatestToast());
    }
}
