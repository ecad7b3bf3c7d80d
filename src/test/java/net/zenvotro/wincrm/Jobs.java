package net.zenvotro.wincrm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zenvotro.component.common.BaseTabActivity;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.action.ActionReceiver;
import net.zenvotro.winbase.action.ActionService;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.sync.SyncAction;
import net.zenvotro.winbase.sync.SyncService;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;
import net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests of the jobs share: the device's part (the app's running task), loading a node of
 * the stand-in's navigation tree, signing in, running the sync's 398 action, and reading what a
 * screen shows.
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

    /**
     * The stand-in serves a file at the path as a slow network would: a download (a request with a
     * Range) gets the body's first part at once and the rest only once the latch is counted down.
     */
    public static void serveSlowly(StubServer server, String path, final byte[] body, final int firstPart,
            final CountDownLatch goesOn) {
        ReflectionHelpers.<HttpServer>getField(server, "server").createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                boolean download = exchange.getRequestHeaders().containsKey("Range");
                out.write(body, 0, download ? firstPart : body.length);
                out.flush();
                try {
                    if (download && goesOn.await(60, TimeUnit.SECONDS)) {
                        out.write(body, firstPart, body.length - firstPart);
                    }
                } catch (InterruptedException e) {
                    // the server stops
                }
                exchange.close();
            }
        });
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

    /** The BA signs in on the BA login screen. */
    public static void baSignsIn(final Context context) throws Exception {
        Activity login = Robolectric.buildActivity(FC_BA_LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_name)).setText("13900000000");
        ((EditText) login.findViewById(R.id.input_password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        until("the BA is not signed in", new Condition() {
            public boolean holds() {
                return WinAccountManager.getInstance(context).isLoggedIn();
            }
        });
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

    /** Scrolls the screen's shown lists and grids, as a user does, until the text shows. */
    public static void scrollTo(final Activity screen, final String text) throws Exception {
        until(text + " not shown on " + screen.getClass().getSimpleName(), new Condition() {
            public boolean holds() throws Exception {
                scrollTo(screen.getWindow().getDecorView(), text);
                return texts(screen).contains(text);
            }
        });
    }

    private static void scrollTo(View view, String text) throws InterruptedException {
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount() && !texts(list).contains(text); i++) {
                list.setSelection(i);
                idle(100);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrollTo(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * The start as a user meets it: the launcher's pages (tapping "Enter" on the welcome page) and
     * the screens it moves on to (an advert) up to the main tab screen, created and shown.
     */
    public static Activity start(Application app) throws Exception {
        // screens that the test opened before are no part of the start
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
        }
        Activity screen = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
        for (int i = 0; i < 3 && !(screen instanceof BaseTabActivity); i++) {
            Intent next = null;
            boolean entered = false;
            for (long end = System.currentTimeMillis() + 3 * WAIT; next == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                next = Shadows.shadowOf(app).getNextStartedActivity();
                View enter = screen.findViewById(R.id.goto_app);
                if (!entered && enter != null && enter.isShown()) {
                    entered = true;
                    enter.performClick();
                }
            }
            assertNotNull(screen.getClass().getSimpleName() + " moved on to no screen", next);
            screen = open(next);
        }
        return screen;
    }

    /** The screen the intent names, created and shown. */
    public static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /**
     * Taps the shown text on the screen as a user does: a list row goes to its list, anything else
     * to the nearest clickable view that holds it.
     */
    public static void tap(Activity screen, String text) throws InterruptedException {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown on " + screen.getClass().getSimpleName(), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle(0);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    /**
     * The shown view with the id on the screen, also inside the screens that its tabs run
     * (findViewById stops at their windows).
     */
    public static View view(Activity screen, int id) {
        return view(screen.getWindow().getDecorView(), id);
    }

    private static View view(View view, int id) {
        if (!view.isShown() || view.getId() == id) {
            return view.isShown() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = view(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The sync the alarm starts (navigation, then the action configuration), then the alarm of the
     * configuration's 398 action as Android fires it, running the service it starts.
     */
    public static void syncAndRun398(Application app) throws Exception {
        Intent intent = new Intent(app, SyncService.class);
        intent.putExtra(SyncAction.getSyncAction(), 3);
        SyncService sync = Robolectric.buildService(SyncService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(sync, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final Intent[] alarm = new Intent[1];
        Jobs.until("no alarm for the 398 action", new Jobs.Condition() {
            public boolean holds() {
                for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
                    Intent saved = Shadows.shadowOf(scheduled.operation).getSavedIntent();
                    if (saved.getIntExtra("type", 0) == 398) {
                        alarm[0] = saved;
                    }
                }
                return alarm[0] != null;
            }
        });
        new ActionReceiver().onReceive(app, alarm[0]);
        final Intent[] start = new Intent[1];
        Jobs.until("action service not started", new Jobs.Condition() {
            public boolean holds() {
                Intent next = Shadows.shadowOf(app).getNextStartedService();
                if (next != null && ActionService.class.getName().equals(next.getComponent().getClassName())) {
                    start[0] = next;
                }
                return start[0] != null;
            }
        });
        ActionService service = Robolectric.buildService(ActionService.class, start[0]).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, start[0]));
    }
}
