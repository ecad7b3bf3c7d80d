/*
 * Turns a tree item, or a ready bundle, into a running page view. launchLinked,
 * launchLinkedWithKey and launchWithFlag differ only in the linkage key and cite flag they pass to
 * launchWithOptions. launchWithOptions fills a Bundle from the item and its parent and then calls
 * launch. launch first asks MainConfigParser for a view registered under the fccode and fvcode
 * pair. Failing that, it embeds the activity named for fccode in an EmbeddedActivityView; if
 * neither exists, it forwards to FCNotFoundActivity and returns null. A returned view has already
 * had onCreate called with the bundle.
 */
package net.zenvotro.wincrm.frame.qa2.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.xmlparser.MainConfigParser;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.LifecycleCallback;

public class PageLauncher {

    private final static String TAG = PageLauncher.class.getSimpleName();

    public static LifecycleCallback launch(Activity activity, Bundle extras) {
        String fcCode = extras.getString("fccode");
        String fvCode = extras.getString("fvcode");
        // An empty fvcode is only logged; the lookup still runs with it.
        if (TextUtils.isEmpty(fvCode)) {
            Logger.timeTraceArgs(new String[]{"fc is empty !"});
        }
        LifecycleCallback view = MainConfigParser.getInstance().findViewByKeys(fcCode, fvCode);
        if (view != null) {
            view.onCreate(activity, extras);
        } else {
            String name = net.zenvotro.component.xmlparser.ViewConfigParser.getInstance().lookupString(fcCode);
            if (!TextUtils.isEmpty(name)) {
                // EmbeddedActivityView repeats this name lookup itself in its onCreate.
                view = new EmbeddedActivityView();
                view.onCreate(activity, extras);
            } else {
                Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG, fcCode, name});
            }
            // view can only be null here when no name was found. In that case alone the method
            // redirects and then returns null, which callers must handle.
            if (view == null) {
                Logger.timeTraceArgs(new String[]{"instance IFVView failed!",
                        fcCode, fvCode});
                Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG,
                        fcCode, name});
                NaviEngine.doJumpForward(activity, new Intent(activity,
                        FCNotFoundActivity.class));
            }
        }
        return view;
    }

    public static LifecycleCallback launchLinked(Activity activity,
                                                 TreeItem item, TreeItem pTreeItem) {
        // Linked launches always pass citeFC as true, which EmbeddedActivityView forwards to the
        // child as dectorView.
        return launchWithOptions(activity, item, pTreeItem, null, true);
    }

    public static LifecycleCallback launchLinkedWithKey(Activity activity,
                                                        TreeItem item, TreeItem pTreeItem, String linkageKey) {
        return launchWithOptions(activity, item, pTreeItem, linkageKey, true);
    }


    public static LifecycleCallback launchWithOptions(Activity activity,
                                                      TreeItem item, TreeItem pTreeItem, String linkageKey, boolean citeFC) {

        Bundle bundle = new Bundle();

        // A null or empty linkage key is left out of the bundle rather than stored.
        if (!TextUtils.isEmpty(linkageKey)) {
            bundle.putString("linkage_key", linkageKey);
        }
        bundle.putBoolean("wincrm_cited_key", citeFC);
        fillBundle(pTreeItem, item, bundle);
        return launch(activity, bundle);
    }

    public static LifecycleCallback launchWithFlag(Activity activity,
                                                   TreeItem item, TreeItem pTreeItem, boolean citeFC) {
        return launchWithOptions(activity, item, pTreeItem, null, citeFC);
    }

    public static void fillBundle(TreeItem pItem, TreeItem item, Bundle bundle) {
        // item, its title and its action are all dereferenced, so they must be non-null; only the
        // parent item is optional.
        bundle.putString("treecode", item.getTreeCode());
        bundle.putString("title", item.getTitle().getNameUrl());
        bundle.putString("fccode", item.getFcCode());
        bundle.putString("fvcode", item.getFvCode());
        // cache is "0" for a no-cache item and "1" otherwise. action is stored as the enum
        // ordinal, so reordering that enum changes the value stored here.
        bundle.putString("cache",
                item.isNoCache() ? "0" : "1");
        bundle.putInt("action", item.getAction().getActionType()
                .ordinal());
        if (pItem != null) {
            bundle.putString("ptreecode",
                    pItem.getTreeCode());
            bundle.putString("pfc",
                    pItem.getFcCode());
        }
    }
}
