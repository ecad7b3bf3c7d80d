package net.zenvotro.winbase.listener;

/**
 * Result of a server call: the data, or an error code with its text. method names the call.
 */
public interface WinresListener<T> {

    void onSuccess(T data, String method);

    void onError(int errCode, String msg, String method);
}
