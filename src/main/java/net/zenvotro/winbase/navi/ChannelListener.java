package net.zenvotro.winbase.navi;

/**
 * Receives the answer to a request sent through RequestManager, on the main thread.
 */
public interface ChannelListener {

    /**
     * @param type     protocol type of the request (-1 for the navigation request)
     * @param id       id the listener was registered under
     * @param response parsed answer; on a transport failure its error is -1
     * @param message  null on success, otherwise the failure text
     */
    public void onResponse(int type, int id, ResponseParser response, String message);
}
