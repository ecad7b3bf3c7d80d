package net.zenvotro.wincrm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with the stand-in server running, and prints what each screen
 * shows and where the app goes. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the device lists the app's own task as running
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app, StartFragmentActivity.class);
            Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));

            Activity activity = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
            Intent next = run(app, activity);
            // the screens the app moves on to, each launched in turn
            for (int i = 0; next != null && i < 3; i++) {
                System.out.println("==> " + next.getComponent().getClassName());
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
                next = run(app, activity);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the looper run for the activity, printing its screen when it changes; returns the next started activity. */
    private static Intent run(Application app, Activity activity) throws InterruptedException {
        System.out.println("== " + activity.getClass().getName());
        String shown = null;
        boolean entered = false;
        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            List<String> texts = new ArrayList<String>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            String screen = texts.toString();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("   screen: " + screen);
            }
            next = Shadows.shadowOf(app).getNextStartedActivity();
            // the welcome pages wait for the user to tap "Enter"
            View enter = activity.findViewById(R.id.goto_app);
            if (!entered && enter != null && enter.isShown()) {
                entered = true;
                System.out.println("   tap: " + ((TextView) enter).getText());
                enter.performClick();
            }
        }
        return next;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
