/*
 * Describes a tab by a fixed id, name and extras bundle, with a TabController that setSpec can
 * attach after construction; the constructor is package-private, so only classes in this package
 * create one.
 */
package net.zenvotro.component.common.tabmanager;

import android.os.Bundle;

import net.zenvotro.component.common.tabspec.TabController;

/**
 * Class representing the state of a tab.
 */
public final class TabInfo {
    private final String tabId;
    private final String tabName;
    private TabController spec;
    private final Bundle extras;

    TabInfo(String tabId, String tabName, Bundle extras) {
        this.tabId = tabId;
        this.tabName = tabName;
        this.extras = extras;
    }

    public TabController getSpec() {
        return spec;
    }

    public void setSpec(TabController spec) {
        this.spec = spec;
    }

    public String getTabId() {
        return tabId;
    }

    public String getTabName() {
        return tabName;
    }
    
    public Bundle getExtras() {
        return extras;
    }
}
