/*
 * Receives each page title that FullscreenChromeClient reports from onReceivedTitle.
 */
package net.zenvotro.wincrm.winjsbridge.library;

public interface TitleListener {
    void onTitleReceived(String title);
}
