/*
 * Builds an embedded child page for a tree item. Items with FC code FC_3100 and FV code FV_5000,
 * FV_1000 or FV_1N00 are built directly as cited views with a bundle of tree codes and a cache
 * flag. Any other item goes through PageLauncher.launchWithFlag. Any non-null child then has its
 * title bar hidden and receives onStop before it is returned.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.qa2.a.PageLauncher;

public class ResourceViewFactory {
    public static LifecycleCallback createResourceView(Activity activity, TreeItem item, TreeItem parent) {
        LifecycleCallback child = null;
        // All three FV codes here must match those handled in createCitedView; an FC_3100 item
        // with another FV code goes to PageLauncher instead.
        if ("FC_3100".equals(item.getFcCode()) && ("FV_5000".equals(item.getFvCode()) || "FV_1000".equals(item.getFvCode()) || "FV_1N00".equals(item.getFvCode()))) {
            child = createCitedView(activity, item, parent);
        } else {
            child = PageLauncher.launchWithFlag(activity, item, parent, false);
        }

        // Either path may return null, which is passed back to the caller unchanged.
        if (child != null) {
            hideTitleBar(child.getContentView());
            // The child is returned after onStop has been called on it.
            child.onStop();
        }

        return child;
    }

    private static void hideTitleBar(View contentView) {
        // Layouts without a title_bar view are left unchanged.
        View titleBar = contentView.findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * parent is dereferenced for its tree code, so it must not be null here. The cache flag is "0"
     * when the item is marked no-cache and "1" otherwise.
     */
    public static CitedImageBaseView createCitedView(Activity activity, TreeItem item, TreeItem parent) {
        Bundle bundle = new Bundle();
        bundle.putString("treecode", item.getTreeCode());
        bundle.putString("ptreecode", parent.getTreeCode());
        bundle.putString("cache", item.isNoCache() ? "0" : "1");

        CitedImageBaseView view = null;
        if ("FV_5000".equals(item.getFvCode())) view = new CitedFV5000View();
        else if ("FV_1000".equals(item.getFvCode())) view = new CitedFV1000View();
        else if ("FV_1N00".equals(item.getFvCode())) view = new FV_1N00View();
        // onCreate runs only for a recognised FV code; any other code returns null without
        // creating a view.
        if (view != null) view.onCreate(activity, bundle);

        return view;
    }
}
