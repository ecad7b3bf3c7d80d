package net.zenvotro.wincrm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's part for a SurfaceView on screen: Android gives its holder a live surface, whose
 * lockCanvas hands a canvas to draw a frame on. Robolectric's holder has no surface and hands none
 * (null), so here the holder draws on a bitmap of the screen's size and counts the frames posted.
 * Once the view is attached the surface appears, and the holder's callbacks hear surfaceCreated, as
 * on Android. As on Android, the view's window (ViewRootImpl) tells it when the window's surface
 * goes and comes back: a screen that stops stops its window (Activity.performStop), whose surface
 * goes, and one that restarts gets it back when the window is next laid out (ShadowLiveWindow); the
 * holder's callbacks then hear surfaceDestroyed and surfaceCreated again.
 * Registered for every run in robolectric.properties. A VideoView is a SurfaceView too,
 * and its shadow has to be one of this class: it extends Robolectric's video shadow, whose playback
 * a VideoView keeps (LiveVideo).
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurface extends ShadowVideoView {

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

        /** As Android's holder: one thread at a time draws, from lockCanvas to unlockCanvasAndPost. */
        private final ReentrantLock drawing = new ReentrantLock();

        @Override
        public Canvas lockCanvas() {
            drawing.lock();
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
            drawing.unlock();
        }

        /** The frames drawn and posted so far. */
        public int getPosted() {
            return posted;
        }
    }

    /**
     * The shadow of a VideoView: Robolectric's playback on a live surface. Robolectric looks for a
     * shadow's methods on its own class only, so the playback calls the app makes are named here.
     */
    @Implements(VideoView.class)
    public static class LiveVideo extends ShadowLiveSurface {

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
        }

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
        }

        @Implementation
        @Override
        protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            super.setOnPreparedListener(listener);
        }

        @Implementation
        @Override
        protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            super.setOnErrorListener(listener);
        }

        @Implementation
        @Override
        protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            super.setOnCompletionListener(listener);
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
        }

        @Implementation
        @Override
        protected void pause() {
            super.pause();
        }

        @Implementation
        @Override
        protected void seekTo(int msec) {
            super.seekTo(msec);
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            return super.getCurrentPosition();
        }
    }
}
