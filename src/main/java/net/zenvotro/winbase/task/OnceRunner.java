/*
 * Runs a task at most once as one or two steps, in the order getMode picks. onForeground is posted
 * to the main handler, and onBackground goes to a queue handler or an executor. start dispatches
 * the first step, and that step's Runnable dispatches the second, so the two never run at the same
 * time. Each step catches and logs its own exception, and the chain goes on regardless.
 */
package net.zenvotro.winbase.task;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.UtilsThread;

/**
 * 任务的抽象类, 抽象了任务的启动, 切换. 并且任务通过执行方法切换前台后台的任务线程.
 */
public abstract class OnceRunner {
    
    private static final String TAG = OnceRunner.class.getSimpleName();

    protected Object payload = null;
    private boolean mainThread = false;
    /**
     * Set by start and never cleared, so later start calls are ignored; each step checks it before
     * calling its callback.
     */
    private boolean started = false;

    private void runOnMain(boolean next2Background) {
        Runnable dispatchInvoker = new Runnable() {
            @Override
            public void run() {
                try {
                    //如果已经start
                    if (started) {
                        onForeground();
                    }

                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    Logger.error(TAG, e.getMessage());
                }
                // The chained call passes false, so the sequence stops after the second step
                // instead of bouncing between threads.
                if (next2Background) {
                    runOnBackground(false);
                }
            }
        };
        
        UtilsThread.getMainHandler().post(dispatchInvoker);
    }

    private void runOnBackground(boolean next2Main) {
        Runnable dispatchInvoker = new Runnable() {
            @Override
            public void run() {
                try {
                    if (started) {
                        onBackground();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
                if (next2Main) {
                    runOnMain(false);
                }
            }
        };
        if (mainThread) {
            UtilsThread.getQueueHandler().post(dispatchInvoker);
        } else {
            UtilsThread.getExecutor().execute(dispatchInvoker);
        }
    }

    /**
     *  处理前台的任务
     */
    public abstract void onForeground();

    /**
     * 处理后台的任务
     */
    public abstract void onBackground();

    /**
     * 处理任务的运行模式
     * @return 模式: 0 先后台再前台, 1 先前台再后台, 2 仅后台, 3 仅前台
     */
    protected abstract int getMode();

    /**
     * 启动任务
     */
    public void start() {
        if (!started) {
            started = true;
            //双次触发, 必须任务运行 (后台->前台...2次触发)
            int mode = getMode();
            // Modes 1 and 3 begin on main, and 1 then continues to background; modes 0 and 2 begin
            // in background, and 0 then continues to main. Any other value dispatches nothing,
            // though started is still set.
            if (mode == 3 || mode == 1) {
                runOnMain(mode == 1);
            } else if (mode == 2 || mode == 0) {
                runOnBackground(mode == 0);
            }
        }
    }
}
