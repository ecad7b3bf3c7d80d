/*
 * One-shot task that runs onBackground first, then onForeground.
 */
package net.zenvotro.winbase.task;

/**
 * 异步任务的模板类, 封装了各种异步任务的封装方法.
 */
public abstract class DefaultTask extends OnceRunner{

    @Override
    protected final int getMode() {
        return 0;
    }
}
