/*
 * Callback pair for tab controllers finishing loading and for a tab being requested.
 */
package net.zenvotro.component.common.tabmanager;

import java.util.List;

import net.zenvotro.component.common.tabspec.TabController;

public interface TabSpecListener {
    void onTabSpecsLoaded(List<TabController> pluginInfos);
    void onTabRequested(TabInfo tabInfo);
}
