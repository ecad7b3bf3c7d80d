package net.zenvotro.wincrm;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for a screen that runs inside a tab: Android's LocalActivityManager starts it
 * through ActivityThread.startActivityNow with the tab screen as its parent, which Activity.attach
 * keeps (mParent). Robolectric's ShadowActivity answers getParent() from a field of its own that
 * only its setParent fills, so the tab screen it was handed is answered here, as Android does.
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
}
