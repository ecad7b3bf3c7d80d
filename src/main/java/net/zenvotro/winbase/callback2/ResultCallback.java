/*
 * Reports either a typed result with its message, or an error code with its messages.
 */
package net.zenvotro.winbase.callback2;

public interface ResultCallback<T> {

    void onSuccess(T data, String msg);

    void onError(int code, String codeMsg, String msg);
}
