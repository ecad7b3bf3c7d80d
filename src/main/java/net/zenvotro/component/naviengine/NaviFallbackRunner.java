/*
 * Runs a navigation node through local handling first, and passes it to the listener only when
 * local handling returns false. A null node does nothing, and with a null listener an unhandled
 * node is dropped.
 */
package net.zenvotro.component.naviengine;

import android.app.Activity;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper;
import net.zenvotro.component.resmgr.tree.TreeItem;

/**
 * 先交给本地处理，未处理时回调监听者
 */
public class NaviFallbackRunner {
    private static final String TAG = NaviFallbackRunner.class.getSimpleName();

    private Activity activity;
    private TreeItem navItem;
    private NaviNodeListener listener;

    public NaviFallbackRunner(Activity act, TreeItem node, NaviNodeListener listener) {
        activity = act;
        navItem = node;
        this.listener = listener;
    }

    public void run() {
        if (navItem == null) {
            return;
        }

        // A true result means the node was consumed locally.
        if (WinLocalFCHelper.execute(activity, navItem)) {
            return;
        }

        if (listener != null) {
            listener.onNodeResolved(navItem);
        }
    }
}
