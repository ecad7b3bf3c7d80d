/*
 * Shared colors, titles and navigation helpers for the question screens. Each navigation helper
 * reads the resource TreeItem that the screens store under qa_resourceobj in TempData. It acts
 * only when that item has exactly one right node, either running that node through a new
 * NaviEngine or reading its title.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviNodeListener;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.TempData;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;

public class QaHelper {
    public static final int bgColor = Color.argb(0xFF, 0xF7, 0xF7, 0xF7);
    public static final int answeredColor = Color.rgb(0x91, 0xC6, 0x54);
    public static final int unansweredColor = Color.rgb(0x99, 0x99, 0x99);
    /**
     * Both titles are resolved once, when the class loads, so the application context must exist
     * before first use.
     */
    public static final String hotQuestionsTitle = WinCRMApp.getAppContext().getString(R.string.qa_hot_questions);
    public static final String myQuestionsTitle = WinCRMApp.getAppContext().getString(R.string.qa_my_questions);

    /**
     * Does nothing when no resource is stored or when it has zero or several right nodes.
     */
    public static void doNaviAction(Activity host) {
        TreeItem parent = (TreeItem) TempData.get("qa_resourceobj");
        if (null == parent) {
            return;
        }

        List<TreeItem> children = parent.getTitle().getRightNodes();
        if (null == children || 1 != children.size()) {
            return;
        }

        TreeItem item = children.get(0);

        NaviEngine engine = new NaviEngine(null, item, host);
        engine.doAction();
    }

    /**
     * Makes the same checks as doNaviAction but registers the listener on the engine before
     * running the action.
     */
    public static void doNaviActionWithCallback(Activity host, NaviNodeListener listener) {
        TreeItem parent = (TreeItem) TempData.get("qa_resourceobj");
        if (null == parent) {
            return;
        }

        List<TreeItem> children = parent.getTitle().getRightNodes();
        if (null == children || 1 != children.size()) {
            return;
        }

        TreeItem item = children.get(0);

        NaviEngine engine = new NaviEngine(null, item, host);
        engine.setNaviExecuteCallback(listener);
        engine.doAction();
    }

    public static String getNaviTitle(Activity host) {
        TreeItem parent = (TreeItem) TempData.get("qa_resourceobj");
        if (null == parent) {
            return null;
        }

        List<TreeItem> children = parent.getTitle().getRightNodes();
        if (null == children || 1 != children.size()) {
            return null;
        }

        TreeItem child = children.get(0);
        String title = child.getTitle().getText();
        // Falls back to the node's config name when the displayed title text is empty.
        if (TextUtils.isEmpty(title)) {
            title = child.getConfig().getName();
        }

        return title;
    }

    /**
     * Returns null when nothing is stored under qa_resourceobj.
     */
    public static String getResourceTitle(Activity host) {
        TreeItem res = (TreeItem) TempData.get("qa_resourceobj");
        return null != res ? res.getTitle().getText() : null;
    }
}
