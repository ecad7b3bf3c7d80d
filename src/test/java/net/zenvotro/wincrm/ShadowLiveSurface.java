package net.zenvotro.wincrm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for a SurfaceView on screen: Android gives its holder a live surface, whose
 * lockCanvas hands a canvas to draw a frame on. Robolectric's holder has no surface and hands none
 * (null), so here the holder draws on a bitmap of the screen's size and counts the frames posted.
 * Used by the tests of a page drawn on a surface (@Config shadows); a test delivers surfaceCreated
 * through the holder's callbacks, as Android does when the surface appears.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurface extends ShadowSurfaceView {

    private final LiveHolder holder = new LiveHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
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
