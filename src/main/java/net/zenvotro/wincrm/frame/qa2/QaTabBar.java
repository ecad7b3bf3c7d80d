/*
 * Builds a row of equal-width tabs inside a given LinearLayout and tracks which one is selected.
 * addTab creates or updates a tab keyed by a TreeItem's tree code, stored as the tab root's view
 * tag. Clicks, selectTabAt and selectTabById all lead to setSelectedTab, which flags each tab's
 * views as selected or not and then informs the TabSelectListener. setTabIcons supplies
 * state-dependent icons and is also where each tab's background shape is set.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.util.ObjectUtils;
import net.zenvotro.wincrm.R;

public class QaTabBar {
    /**
     * Holds the views of one tab; the tab's id lives only as the root view's tag.
     */
    class TabItem {
        public FrameLayout root;
        public TextView label;
        public ImageView icon;

        public Object getTabId() {
            return this.root.getTag();
        }

        public void setBackgroundRes(int res) {
            this.root.setBackgroundResource(res);
        }

        public void setIcon(StateListDrawable drawable, int index) {
            if (null != drawable) {
                this.icon.setImageDrawable(drawable);
            }
            // Background shapes are applied only here, so a tab gets its edge shape only through
            // setTabIcons.
            updateTabBackground(index);
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.root.setOnClickListener(clickListener);
        }

        public void setTabId(String tabId) {
            this.root.setTag(tabId);
        }

        /**
         * Flags all three views so their state-dependent drawables and colors switch together.
         */
        public void setSelected(boolean selected) {
            this.root.setSelected(selected);
            this.label.setSelected(selected);
            this.icon.setSelected(selected);
        }

        public void setLabel(String labelText) {
            this.label.setText(labelText);
        }
    }

    private Context context;
    private LinearLayout container;

    private TabItem selectedTab;
    private List<TabItem> tabs = new ArrayList<TabItem>();

    private TabSelectListener tabListener;

    public QaTabBar(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    private void setSelectedTab(TabItem tab) {
        this.selectedTab = tab;

        for (TabItem item : tabs) {
            // Exactly one tab ends up selected, and every other tab is cleared.
            item.setSelected(this.selectedTab == item);
        }

        if (null != tabListener) {
            // The listener hears each change once, with the tab's position and id, because both
            // public selectors skip the tab that is already selected.
            tabListener.onTabSelected(tabs.indexOf(tab), (String)tab.getTabId());
        }
    }

    private TabItem findTabById(String id) {
        for (TabItem item : tabs) {
            if (ObjectUtils.equalsNullSafe(id, item.getTabId())) {
                return item;
            }
        }

        return null;
    }

    /*
     * 更新Tab样式
     */
    private void updateTabBackground(int index) {
        int tabCount = tabs.size();

        // The first of several tabs gets the left shape, the last of several gets the right shape,
        // and all others get the center shape. Example: with three tabs, 0 is left, 1 is center
        // and 2 is right; a lone tab fails both tests and gets the center shape.
        if (index == 0 && index < tabCount - 1) {
            tabs.get(index).setBackgroundRes(R.drawable.wincrm_selector_bg_qa_tab_left);
        } else if (index == tabCount - 1 && index > 0) {
            tabs.get(index).setBackgroundRes(R.drawable.wincrm_selector_bg_qa_tab_right);
        } else {
            tabs.get(index).setBackgroundRes(R.drawable.wincrm_selector_bg_qa_tab_center);
        }
    }

    /* interactions */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Because a tab's tag is its id, a click takes the same selection path as selection
            // from code.
            selectTabById((String) v.getTag());
        }
    };

    /* public interface */
    public void clear() {
        // Also forgets the selection, so the next selection always reaches the listener.
        selectedTab = null;
        tabs.clear();
        container.removeAllViews();
    }

    /*
     * 选定一个 Tab(按位置)
     */
    public void selectTabAt(int index) {
        // Indexes out of range are ignored.
        if (index < 0 || index >= tabs.size()) {
            return;
        }

        TabItem tab = tabs.get(index);
        if (!ObjectUtils.equalsNullSafe(tab.getTabId(), getSelectedTabId())) {
            setSelectedTab(tab);
        }
    }

    /*
     * 选定一个Tab
     */
    public void selectTabById(String id) {
        if (!TextUtils.equals(getSelectedTabId(), id)) {
            TabItem tab = findTabById(id);
            if (null != tab) {
                setSelectedTab(tab);
            }
        }
    }

    public void setTabIcons(TreeItem tabObj, Drawable normalIcon, Drawable selectedIcon, int index) {
        // tabObj only gates the call: a null item or an empty tree code makes it a no-op.
        if (null != tabObj && !TextUtils.isEmpty(tabObj.getTreeCode())) {
            StateListDrawable sld = null;

            if (null != normalIcon && null != selectedIcon) {
                sld = new StateListDrawable();
                // The selected entry is added first because StateListDrawable uses the first entry
                // that matches. Both icons are needed; otherwise the tab keeps its current image.
                sld.addState(new int[]{ android.R.attr.state_selected }, selectedIcon);
                sld.addState(new int[]{ -android.R.attr.state_selected }, normalIcon);
            }

            if (index < tabs.size() && index >= 0) {
                tabs.get(index).setIcon(sld, index);
            }
        }
    }

    /*
     * 添加一个Tab(没有则添加，有则更新)
     */
    public void addTab(TreeItem tabObj, String label) {
        // Empty ids are refused because ids are how tabs are found and selected.
        if (null == tabObj || TextUtils.isEmpty(tabObj.getTreeCode())) {
            throw new IllegalArgumentException("tab id can not be empty.");
        }

        TabItem tab = findTabById(tabObj.getTreeCode());
        if (null == tab) {
            FrameLayout tabRoot = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.wincrm_wgt_qa2_tab_layout, null);
            // Zero width with weight 1 gives every tab an equal share of the row.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            container.addView(tabRoot, container.getChildCount(), param);

            tab = new TabItem();
            tab.root = tabRoot;
            tab.label = (TextView) tabRoot.findViewById(R.id.wgt_qa_tab_textview);
            tab.icon = (ImageView) tabRoot.findViewById(R.id.wgt_qa_tab_imageview);

            tabs.add(tab);
        }

        // An existing tab with the same id keeps its place and only has its label and listener
        // refreshed.
        tab.setTabId(tabObj.getTreeCode());
        tab.setLabel(label);
        tab.setClickListener(tabClickListener);
    }

    public void setTabSelectListener(TabSelectListener listener) {
        this.tabListener = listener;
    }

    public String getSelectedTabId() {
        // Null when no tab is selected, including right after clear.
        return null != selectedTab ? (String) selectedTab.getTabId() : null;
    }
}
