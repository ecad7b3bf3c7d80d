package net.zenvotro.component.naviengine;

import net.zenvotro.component.resmgr.tree.TreeItem;

/**
 * 导航节点树的回调
 */
public interface NaviNodeListener {
    /**
     * 节点回调函数
     */
    void onNodeResolved(TreeItem nodeInfo);
}
