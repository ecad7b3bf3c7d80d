/*
 * Sets up process-wide threading helpers once, when the class loads: a Handler on the main looper,
 * a Handler on a background HandlerThread, and a pool of low-priority daemon threads, all exposed
 * through static getters. runOnMainThread and isMainThread compare the caller against the main
 * looper's thread. globalCallback dispatches a message by its what code to the callbacks
 * registered in callbackMap.
 */
package net.zenvotro.winbase.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import net.zenvotro.winbase.collect.MultiValueMap;
import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UtilsThread {

    private final static String TAG = UtilsThread.class.getSimpleName();

    private static Handler mainHandler = null;
    private static HandlerThread queueThread = null;
    private static Handler queueHandler = null;
    private static long mainThreadId = 0;
    /**
     * Keyed by Message.what, where one key may hold several callbacks; access is guarded by
     * synchronizing on the map.
     */
    private static MultiValueMap<Integer, Handler.Callback> callbackMap = new MultiValueMap<>(12);

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void runOnMainThread(Runnable runnable) {
        Thread thread = Thread.currentThread();
        Looper looper = Looper.getMainLooper();
        // On the main thread the runnable finishes before this returns; from any other thread it
        // is queued and runs later.
        if (thread == looper.getThread()) {
            runnable.run();
        } else {
            Handler handler = new Handler(looper);
            handler.post(runnable);
        }
    }

	public static Handler getQueueHandler() {
		return queueHandler;
	}

	public static Executor getExecutor() {
		return executor;
	}

	private static Executor executor;
    
    public static boolean isMainThread()
    {
        if (mainThreadId == Thread.currentThread().getId())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private static final ThreadFactory threadFactory = new ThreadFactory()
    {
        // Names threads from 1 in creation order: "UtilsThreadTask #1", "UtilsThreadTask #2", and
        // so on.
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable,
                    "UtilsThreadTask #" + counter.getAndIncrement());
            thread.setPriority(Thread.MIN_PRIORITY);
            // Daemon threads do not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    };
    
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    
    static
    {
        // Static initializers run in textual order, so threadFactory and workQueue above are
        // already set when init uses them.
        init();
    }
    
    // Assigned after init() has run, so the main handler is created without this callback.
    private static Handler.Callback globalCallback = new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            boolean returnValue = false;
            Handler.Callback[] callbacks = null;
            synchronized (callbackMap) {
                
                ArrayList<Handler.Callback> currentCallbacks = callbackMap.get(msg.what);
                if (null == currentCallbacks){
                    return returnValue;
                }
                
                // Copies the list under the lock so the callbacks run outside it; a callback can
                // then change registrations without deadlock or disturbing this loop.
                callbacks = new Handler.Callback[currentCallbacks.size()]; 
                currentCallbacks.toArray(callbacks);
            }
            
            if (null == callbacks){
                return returnValue;
            }
            
            for (Handler.Callback c: callbacks)
            {
                try {
                    if (null != c)
                    {
                        // The first callback that returns true stops dispatch. An exception from
                        // one callback is logged and the loop continues.
                        if (c.handleMessage(msg))
                        {
                            returnValue = true;
                            Logger.warn(TAG, "global handler callback.handleMessage return true!!");
                            break;
                        }
                    }                    
                }catch (Exception ex){
                    Logger.timeTraceArgs(TAG, ex.getMessage());
                }
            }
            
            return returnValue;            
        }
    };
    
    private synchronized static void init()
    {
        if (mainHandler != null)
        {
            throw new IllegalStateException("UtilsThread.init already inited");
        }
        
        mainHandler = new Handler(Looper.getMainLooper(), globalCallback);
        mainThreadId = Looper.getMainLooper().getThread().getId();
        
        queueThread = new HandlerThread("queueThread");
        queueThread.start();
        queueHandler = new Handler(queueThread.getLooper());
        
        // Keeps five core threads. Extra threads, up to 128, start only once 10 tasks are queued,
        // and idle extra threads exit after 2 seconds. For example, with 5 threads busy, tasks 6
        // to 15 wait in the queue and task 16 starts a sixth thread. With 128 threads busy and the
        // queue full, the default policy rejects the task.
        executor = new ThreadPoolExecutor(5, 128, 2,
                TimeUnit.SECONDS, workQueue, threadFactory);
    }
}
