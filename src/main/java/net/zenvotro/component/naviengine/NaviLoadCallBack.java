/*
 * Callback that reports whether loading a tree node succeeded, and passes the node on success.
 */
package net.zenvotro.component.naviengine;

import net.zenvotro.component.resmgr.tree.TreeItem;

public interface NaviLoadCallBack {
    /**
     * 加载树节点成功
     */
    void onLoadSuccess(TreeItem tree);

    /**
     * 加载树节点失败
     */
    void onLoadFailed();
}
