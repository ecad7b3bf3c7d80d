/*
 * Stacks one view per child of the page vertically. onViewReady clears the content layout, builds
 * a view for each child tree item through ResourceViewFactory and appends it at full width. The
 * built views are kept so onPause and onStop can be forwarded to each one. onPause also detaches
 * them from the layout, and the next onViewReady rebuilds everything from scratch.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_CanvasView extends ResourcePageBase {

    private View rootView;

    /**
     * Views built by the last onViewReady, in child order. The list is cleared only at the start
     * of the next onViewReady, so onStop still reaches views that onPause has already detached.
     */
    private List<LifecycleCallback> items;

    private LinearLayout contentLayout;

    @Override
    public void onCreate(Activity hostActivity, Bundle savedInstanceState) {
        super.onCreate(hostActivity, savedInstanceState);

        rootView = this.inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_canvas_layout, null);

        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        titleBar.setRightBackground(R.color.transparent);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.acvt_fv_canvas_content);

        items = new ArrayList<LifecycleCallback>();

    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!items.isEmpty()) {
            for (LifecycleCallback item : items) {
                item.onPause();
            }
        }
        // Detaches the child views after they have been paused; onViewReady creates them again.
        contentLayout.removeAllViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!items.isEmpty()) {
            for (LifecycleCallback item : items) {
                item.onStop();
            }
        }
    }

    @Override
    protected void onViewReady() {
        dismissLoading();
        contentLayout.removeAllViews();
        items.clear();
        // A child whose tree item fails to load is logged and skipped, and so is one for which the
        // factory returns null. The remaining children still appear, appended in child order.
        for (int i = 0; i < pageItem.getChildCount(); i++) {
            try {
                TreeItem item = TreeItem.getOrLoad(pageItem
                        .getChildCode(i));
                LifecycleCallback view = ResourceViewFactory.createResourceView(hostActivity, item, pageItem);
                if (view != null) {
                    items.add(view);
                    contentLayout.addView(view.getContentView(),
                            contentLayout.getChildCount(), new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

        }
    }

}
