/*
 * One-shot task that runs only onForeground; onBackground is sealed as a no-op.
 */
package net.zenvotro.winbase.task;

/**
 * 任务的前台封装
 */
public abstract class ForegroundTask extends OnceRunner{
    @Override
    public final void onBackground() {
    }

    @Override
    protected final int getMode() {
        return 3;
    }
}
