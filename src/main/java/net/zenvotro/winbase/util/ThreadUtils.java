/*
 * Shared threading helpers. Class initialization builds a main-looper handler, a started daemon
 * HandlerThread with its own handler, and a cached pool of daemon threads below normal priority.
 * back queues work on that pool, postMain and postMainDelayed queue work on the main thread, and
 * runAsync chains the two.
 */
package net.zenvotro.winbase.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import net.zenvotro.winbase.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {
    private static final String TAG = ThreadUtils.class.getSimpleName();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static HandlerThread backgroundThread = new HandlerThread("back thread handler");
    private static Handler backgroundHandler;
    private static ExecutorService executor;

    static {
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // never built on a null looper.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Daemon threads do not keep the process alive; the pool reuses idle threads and creates
        // new ones without limit.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void postMain(Runnable r) {
        mainHandler.post(r);
    }

    public static void postMainDelayed(Runnable r, long delay) {
        mainHandler.postDelayed(r, delay);
    }

    public interface TaskCallback {
        void doInBackground();

        void onPostExecute();
    }

    public static void runAsync(final TaskCallback callback) {
        Runnable lr = new Runnable() {
            @Override
            public void run() {
                try {
                    callback.doInBackground();
                } catch (Throwable e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                // Posted even when doInBackground threw, because that exception is only logged;
                // onPostExecute runs on the main thread after the background step returns.
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onPostExecute();
                        } catch (Throwable e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                    }
                });
            }
        };
        back(lr);
    }

    public static void back(Runnable r) {
        // submit keeps any exception the runnable throws inside the returned Future, which is
        // discarded here.
        executor.submit(r);
    }

}
