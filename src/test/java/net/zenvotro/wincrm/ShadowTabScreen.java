package net.zenvotro.wincrm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for screens (activities) in general, as Android's ActivityThread runs them.
 *
 * A screen that runs inside a tab: Android's LocalActivityManager starts it
 * through ActivityThread.startActivityNow with the tab screen as its parent, which Activity.attach
 * keeps (mParent). Robolectric's ShadowActivity answers getParent() from a field of its own that
 * only its setParent fills, so the tab screen it was handed is answered here, as Android does.
 *
 * A screen that stops (the user leaves it) stops its window too, and its surface goes until the
 * screen restarts: ActivityThread stops it with performStop(preserveWindow) where the window is kept
 * only while the screen is relaunched for a configuration change. Robolectric's controller keeps it
 * on every stop, so here it is kept only then, as on Android.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowTabScreen extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }

    @Implementation
    protected void performStop(boolean preserveWindow, String reason) {
        reflector(ScreenReflector.class, activity).performStop(preserveWindow && activity.isChangingConfigurations(), reason);
    }

    /** Android's own Activity. */
    @ForType(Activity.class)
    interface ScreenReflector {
        @Direct
        void performStop(boolean preserveWindow, String reason);
    }
}
