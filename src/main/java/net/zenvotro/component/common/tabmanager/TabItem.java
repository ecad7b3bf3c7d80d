/*
 * Mutable holder read by TabWidget: the view gets click handling, tabId is matched by clickTab,
 * tag is copied into the click bundle, and treeCode drives the permission check and news-badge
 * lookup.
 */
package net.zenvotro.component.common.tabmanager;

import android.view.View;

public class TabItem 
{
    private View view;
    private String tabId;
    private String tag;
    private String treeCode;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTag(String tag){
        this.tag = tag;
    }

    public String getTag(){
        return tag;
    }

    public void setTreeCode(String treeCode) {
        this.treeCode = treeCode;
    }

    public String getTreeCode() {
        return treeCode;
    }

}
