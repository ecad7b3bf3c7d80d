/*
 * One-shot task that runs only onBackground; onForeground is sealed as a no-op.
 */
package net.zenvotro.winbase.task;

/**
 * 异步任务模板类, 封装了任务在后台运行的方法, 任务一经调用start方法, 任务会直接在后台线程上运行.
 */
public abstract class BackgroundTask extends OnceRunner {

    @Override
    public final void onForeground() {
    }

    @Override
    protected final int getMode() {
        return 2;
    }
}
