package net.zenvotro.wincrm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for a SurfaceView on screen: Android gives its holder a live surface, whose
 * lockCanvas hands a canvas to draw a frame on. Robolectric's holder has no surface and hands none
 * (null), so here the holder draws on a bitmap of the screen's size and counts the frames posted.
 * Once the view is attached the surface appears, and the holder's callbacks hear surfaceCreated, as
 * on Android. As on Android, the view's window (ViewRootImpl) tells it when the window's surface
 * goes and comes back: a screen that stops stops its window (Activity.performStop), whose surface
 * goes, and one that restarts gets it back when the window is next laid out (ShadowLiveWindow); the
 * holder's callbacks then hear surfaceDestroyed and surfaceCreated again.
 * Registered for every run in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurface extends ShadowSurfaceView {

    private final LiveHolder holder = new LiveHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // as Android's SurfaceView: its window tells it when the window's surface goes and comes back
        realView.getViewRootImpl().addSurfaceChangedCallback((SurfaceView) realView);
        surfaceCreated(null);
    }

    /** The window's surface came (ViewRootImpl.SurfaceChangedCallback). */
    @Implementation
    protected void surfaceCreated(SurfaceControl.Transaction transaction) {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The window's surface went. */
    @Implementation
    protected void surfaceDestroyed() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** A holder whose surface is live. */
    public static class LiveHolder extends FakeSurfaceHolder {

        private final Bitmap frame = Bitmap.createBitmap(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        private int posted;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        /** The frames drawn and posted so far. */
        public int getPosted() {
            return posted;
        }
    }
}
