package net.zenvotro.winscanner.old;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class UiThread {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void post(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
