/*
 * Declares a single resume method for components that restart after pausing.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

/**
 * 恢复接口
 */
public interface Resumable {

    void resume();
}
