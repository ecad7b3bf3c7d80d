/*
 * Callback for stepwise progress, given as a message with current and total counts, followed by
 * one completion call.
 */
package net.zenvotro.winbase.callback;

public interface ProgressCallback {
    void onUpdate(String message, int current, int total);

    void onComplete();
}
