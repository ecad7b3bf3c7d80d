/*
 * Callback through which QaTabBar reports a newly selected tab's index and id.
 */
package net.zenvotro.wincrm.frame.qa2;

public interface TabSelectListener {
    void onTabSelected(int index, String tabId);
}
