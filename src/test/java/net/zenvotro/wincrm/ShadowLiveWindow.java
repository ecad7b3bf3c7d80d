package net.zenvotro.wincrm;

import android.view.ViewRootImpl;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for a window's surface: when a window is laid out, Android's window manager gives
 * it a surface, a new one if its screen was stopped (the window's surface went) and has restarted;
 * the window then tells its surface views (ViewRootImpl.notifySurfaceCreated). Robolectric's window
 * surface is live from the start, takes no new one, and stays dead once released, so here the
 * window's surface is live again whenever the window is laid out. Registered for every run in
 * robolectric.properties.
 */
@Implements(ViewRootImpl.class)
public class ShadowLiveWindow extends ShadowViewRootImpl {

    @Implementation
    @Override
    protected void updateBlastSurfaceIfNeeded() {
        super.updateBlastSurfaceIfNeeded();
        ((AtomicBoolean) ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(realObject, "mSurface")), "valid")).set(true);
    }
}
