package net.zenvotro.wincrm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.navi.ResponseParser;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests of the jobs share: the device's part (the app's running task), loading a node of
 * the stand-in's navigation tree, signing in, and reading what a screen shows.
 */
public final class Jobs {

    /** How long a test waits for the stand-in's answer. */
    public static final long WAIT = 20000;

    private Jobs() {
    }

    /** The device lists the app's own task as running (WinStatBaseActivity asks for it). */
    public static void runningTask(Application app) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "MainActivity");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper for about the given time, letting background answers arrive. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Loads a node of the server's tree as the screens do. */
    public static TreeItem node(Context context, String treeCode) throws InterruptedException {
        final TreeItem[] loaded = new TreeItem[1];
        TreeLoader loader = new TreeLoader(context, treeCode);
        loader.setListener(new TreeLoader.Listener() {
            @Override
            public void onLoaded(int res, TreeItem node) {
                if (loaded[0] == null && node != null) {
                    loaded[0] = node;
                }
            }
        });
        loader.startLoad();
        for (long end = System.currentTimeMillis() + WAIT; loaded[0] == null && System.currentTimeMillis() < end; ) {
            idle(0);
        }
        assertNotNull("tree node " + treeCode + " not loaded", loaded[0]);
        return loaded[0];
    }

    /** Signs in through UserManager with the login type given; the stand-in's error code (-1: no answer). */
    public static int login(Context context, String mobile, String password, int type) throws InterruptedException {
        final int[] error = {-1};
        UserManager.getInstance(context).login(mobile, password, new UserCallback() {
            @Override
            public void onResult(ResponseParser response, String message, Object data) {
                error[0] = response.error;
            }
        }, type);
        for (long end = System.currentTimeMillis() + WAIT; error[0] == -1 && System.currentTimeMillis() < end; ) {
            idle(0);
        }
        return error[0];
    }

    /** The non-empty texts a view tree shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    public static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A state a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, idling the main looper, then asserts that it does. */
    public static void until(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; !condition.holds() && System.currentTimeMillis() < end; ) {
            idle(0);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(what, condition.holds());
    }

    /** Waits until the screen shows the text, then asserts it does. */
    public static void waitFor(Activity screen, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT; !texts(screen).contains(text) && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        List<String> shown = texts(screen);
        assertTrue(screen.getClass().getSimpleName() + " shows " + shown, shown.contains(text));
    }
}
