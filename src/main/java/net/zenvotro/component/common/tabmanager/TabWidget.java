/*
 * Lays out a tab bar and routes tab clicks to an OnTabSelectedListener. addTab and addHiddenTab
 * register TabItems, and each gets a TabClickListener bound to its position in tabItems.
 * refreshTabs then places their views either straight into this LinearLayout or, in drawer layout,
 * into an inflated main container with an optional bottom slot. A click passes a permission check,
 * then either counts toward a rapid-repeat debug password dialog or clears the tab's news badge
 * and reports the selection. newsBadgeTabs holds badge state as list indices, shared by
 * showNewsBadge, hideNewsBadge and the click handler.
 */
package net.zenvotro.component.common.tabmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.zenvotro.component.R;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.authenticator.PermissionChecker;
import net.zenvotro.component.libadapter.windebug.WinDebugHelper;
import net.zenvotro.component.push.MessageFlagCache;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.widget.TabItemFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.callback2.ViewProvider;

/**
 * 继承自LinearLayout的自定义tab条，管理选项卡的布局与点击。
 *
 */
public class TabWidget extends LinearLayout 
{
    public static final String TAG = TabWidget.class.getSimpleName();
    private OnTabSelectedListener tabSelectedListener;
    private List<TabItem> tabItems;
    /**
     * Indices into tabItems of tabs whose news badge is shown; each index appears at most once.
     */
    private LinkedList<Integer> newsBadgeTabs;
    /**
     * Set by addHiddenTab; clickDefaultTab clicks it, so a hidden tab must be added first.
     */
    private View defaultTabView = null;

    // HOLD the number to distinguish them
    // when tabbar changed listener fires.
    private int tabTagCounter = 0;
    // Index of the last clicked tab
    private int selectedTab = 0;
    // The current pageNumber in tabwidget
    private int currentIndex = -1;
    private Context context;
    private ViewGroup mTabContainer;
    private ViewGroup mTabBottomContainer;
    private LinearLayout.LayoutParams mLayoutParams;
    /**
     * These are static, so the rapid-click state is shared by every TabWidget instance: the last
     * clicked index, how many quick clicks in a row, and when the last one came.
     */
    private static int sLastClickedIndex = -1;
    private static int sClickCount = 0 ;
    private static long sLastClickTime = 0;
    /**
     * Eight quick clicks on one tab open the debug dialog instead of selecting the tab.
     */
    private static int sDebugClickThreshold = 8;

    /**
     * Pairs an id from createTab with a TabItemFactory built from the label and both icons.
     */
    public class TabPage 
    {
        public ViewProvider content;
        private final String tabId;

        private TabPage(String tabId, CharSequence indicator, Drawable unselectedIcon, Drawable selectedIcon) {
            this.tabId = tabId;
            this.content = new TabItemFactory(getContext(), indicator, unselectedIcon, selectedIcon);
        }

        public String getTabId() {
            return tabId;
        }
    }

    public TabWidget(Context context, AttributeSet attrs) 
    {
        super(context,attrs);
        this.tabItems = new ArrayList<TabItem>();
        this.newsBadgeTabs = new LinkedList<Integer>();
        this.context = context;

        // In the old style the widget itself holds the tabs, each with width 0 and weight 1, so
        // they share the width equally; the bottom container stays null.
        boolean OldStyle = !ResourceBase.isDrawerLayout();
        if(OldStyle){
            mTabContainer = this;
            mLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }else{
            // The drawer style inflates its own layout. Tabs stack at full width with a 1-pixel
            // top and bottom margin, and the image view is shown only for the two vaccine channel
            // checks.
            LayoutInflater.from(context).inflate(R.layout.component_wgt_cmmn_drawer_tabwidget_layout, this);
            mTabContainer = (ViewGroup)findViewById(R.id.drawer_tabwidget_main);
            mTabBottomContainer = (ViewGroup)findViewById(R.id.drawer_tabwidget_bottom_item);

            mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
            mLayoutParams.setMargins(0, 1, 0, 1);

            View imgtack = findViewById(R.id.drawer_tabwidget_img);
            if(ChannelChecks.isVaccineChannel() || ChannelChecks.isVaccineBranchChannel()){
                imgtack.setVisibility(View.VISIBLE);
            }else{
                imgtack.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the height of the view's own params object in place to the title bar height and returns
     * it, or returns null when the view has no params.
     */
    private LinearLayout.LayoutParams applyTitleBarHeight(View v) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.default_titlebar_height);
        }
        return layoutParams;
    }

    private boolean isExceptionTabShown() {
        return "1".equals(AppConfig.getDrawerTabLastInBottom());
    }

    private boolean isSpecialFirstTab(){
        return "1".equals(AppConfig.getDrawerTabFirstSpecial());
    }

    /**
     * Places the first tabCount items in the drawer style. Padding is saved first and set back at
     * the end because setBackgroundResource can replace it with the drawable's padding.
     */
    private void layoutTabs(int tabCount) {
        for(int i=0 ;i < tabCount; i++){
          View v = tabItems.get(i).getView();
          int padL = v.getPaddingLeft();
          int padR = v.getPaddingRight();
          int padT = v.getPaddingTop();
          int padB = v.getPaddingBottom();
          LinearLayout.LayoutParams layoutParams = applyTitleBarHeight(v);

          // When the config flag is "1", the last item goes alone into the bottom container. That
          // container is emptied first, since a view still attached to a parent cannot be added
          // again; if there is no bottom container, the item is placed nowhere.
          if (i == tabCount-1 && isExceptionTabShown()) {
              // last item should always be in bottom
              layoutParams.setMargins(0,0,0,0);
              v.setLayoutParams(layoutParams);
              v.setBackgroundResource(R.drawable.component_selector_bg_drawer_tab_item_exce);
              
              if (mTabBottomContainer != null) {
                  mTabBottomContainer.removeAllViews();
                  mTabBottomContainer.addView(v);
                  mTabBottomContainer.setVisibility(View.VISIBLE);
              }
          } else {
              // Only the first item gets the special background, and only when its flag is "1".
              if (i == 0 && isSpecialFirstTab()) {
                  v.setBackgroundResource(R.drawable.component_selector_bg_drawer_tab_item_special);
              } else {
                  v.setBackgroundResource(R.drawable.component_selector_bg_drawer_tab_item);
              }
              
              v.setLayoutParams(layoutParams);
              mTabContainer.addView(v);
          }
          v.setPadding(padL, padT, padR, padB);
        }
    }

    /**
     * TabPage 页面中选项卡的入口。
     */
    public TabPage createTab(CharSequence label, Drawable unselectedIcon, Drawable selectedIcon) {
        // Reads the counter, then increments it: at 0 the id is tab0, and the next call gets tab1.
        String tabId = "tab" + tabTagCounter ++;
        return new TabPage(tabId, label, unselectedIcon, selectedIcon);
    }

    /**
     * Rebuilds the layout from tabItems; removing every child first lets the same views be added
     * again. Hidden tabs are added too but stay GONE.
     */
    public void refreshTabs() {
        final int tabCount = getTabCount();

        if (tabCount == 0) {
            return;
        }

        mTabContainer.removeAllViews();

        if (ResourceBase.isDrawerLayout()) {
            layoutTabs(tabCount);
        } else {
            for(int i=0 ;i < tabCount; i++){
                mTabContainer.addView(tabItems.get(i).getView());
            }
        }
    }

    /** 设置所在页面编号 */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * Clicks the first tab whose id matches, which runs its TabClickListener; an unknown id does
     * nothing.
     */
    public void clickTab(String tabId) {
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i).getTabId().equals(tabId)) {
                View childView = tabItems.get(i).getView();
                if (childView != null) {
                    childView.performClick();
                }
                else {
                    throw new IllegalArgumentException("int the pageNumber ,can't find childView");
                }

                break;
            }
        }
    }

    /**
     * The bundle stays on the view as its tag, so every later click on this tab, whatever its
     * source, passes it on under chatTag again.
     */
    public void clickTabWithBundle(String tabId, Bundle chatTag) {
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i).getTabId().equals(tabId)) {
                View childView = tabItems.get(i).getView();
                if (childView != null) {
                    childView.setTag(chatTag);
                    childView.performClick();
                }
                else {
                    throw new IllegalArgumentException("int the pageNumber ,can't find childView");
                }

                break;
            }
        }
    }


    /** 添加选项卡 */
    public void addTab(TabItem tabItem) {
        // Only views with no params get the shared params made in the constructor.
        if (tabItem.getView().getLayoutParams() == null) {
            tabItem.getView().setLayoutParams(mLayoutParams);
        }

        if (tabItems == null) {
            tabItems = new ArrayList<TabItem>();
        }
        tabItems.add(tabItem);
        tabItem.getView().setFocusable(true);
        tabItem.getView().setClickable(true);

        Bundle bundle = new Bundle();
        bundle.putString("tag", tabItem.getTag());
        // After the add, the count minus one is this item's list index, which the listener keeps.
        // Every click reuses this same bundle object, so a chatTag put into it stays there.
        tabItem.getView().setOnClickListener(new TabClickListener(getTabCount() - 1, bundle));
    }

    /** 模拟点击默认（隐藏）Tab */
    public void clickDefaultTab() {
        defaultTabView.performClick();
    }

    /** 模拟点击指定的按钮
     * 参数传入的是tab 序号，从0开始计数
     */
    public void clickTabAt(int pos) {
        // pos counts every registered item, hidden ones included, in the order they were added.
        if (pos >= 0 && pos < getTabCount()) {
            View childView = tabItems.get(pos).getView();
            if (childView != null) {
                childView.performClick();
            }
            else {
                throw new IllegalArgumentException("int the pageNumber ,can't find childView");
            }
        }
        else {
            throw new IllegalArgumentException("Not valid number,must between 0 and " + getTabCount());
        }
    }

    /** 显示微新闻小红点 */
    public void showNewsBadge (final String treeCode) {
        Logger.timeTraceInMain();
        if (tabItems == null) {
            return;
        }
        // Only the first tab with a matching treeCode is handled.
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i).getTreeCode().equals(treeCode)) {
                final View childView = tabItems.get(i).getView();
                if (childView != null) {
                    // The view change is posted to the main looper, so callers on other threads
                    // can use this method; the index list, however, is updated at once on the
                    // calling thread.
                    Handler myHandler = new Handler(Looper.getMainLooper());
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView mNewsIcon = (ImageView) childView.findViewById(R.id.news_icon);
                            mNewsIcon.setVisibility(View.VISIBLE);
                        }
                    });

                    if (!newsBadgeTabs.contains(i)) {
                        // The stored index is the tab's list index, as the click listener uses.
                        newsBadgeTabs.add(i);
                    }
                } else {
                    throw new IllegalArgumentException("int the pageNumber ,can't find childView");
                }
                break;
            }

        }
    }

    /** 添加隐藏按钮 */
    public void addHiddenTab(TabItem tabItem) {
        // Hidden tabs get a list index and a click listener just like visible ones, so they count
        // in getTabCount and can be selected by clicks.
        tabItem.getView().setVisibility(View.GONE);
        tabItem.getView().setFocusable(true);
        tabItem.getView().setClickable(true);
        if (tabItems == null) {
            tabItems = new ArrayList<TabItem>();
        }
        tabItems.add(tabItem);
        Bundle bundle = new Bundle();
        bundle.putString("tag", tabItem.getTag());
        tabItem.getView().setOnClickListener(new TabClickListener(getTabCount() - 1, bundle));
        // 隐藏按钮作为默认按钮
        defaultTabView = tabItem.getView();
    }

    /** 模拟点击当前 Tab */
    public void clickCurrentTab() {
        clickTabAt(selectedTab);
    }

    /** 隐藏微新闻小红点 */
    public void hideNewsBadge (final String treeCode) {
        Logger.timeTraceInMain();
        if (tabItems == null) {
            return;
        }
        // Sets the badge INVISIBLE, which keeps its space, while the click handler sets it GONE.
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i).getTreeCode().equals(treeCode)) {
                final View childView = tabItems.get(i).getView();
                if (childView != null) {
                    Handler myHandler = new Handler(Looper.getMainLooper());
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView mNewsIcon = (ImageView) childView.findViewById(R.id.news_icon);
                            mNewsIcon.setVisibility(View.INVISIBLE);
                        }
                    });

                    if (newsBadgeTabs.contains(i)) {
                        // Integer.valueOf makes remove match by value; remove(int) would drop the
                        // element at that position instead.
                        newsBadgeTabs.remove(Integer.valueOf(i));
                    }
                } else {
                    throw new IllegalArgumentException("int the pageNumber ,can't find childView");
                }
                break;
            }

        }
    }

    /**
     * Bound to one list index and one bundle when addTab or addHiddenTab runs.
     */
    private class TabClickListener implements OnClickListener {

        private final Bundle tabBundle;
        private final int tabIndex;

        private TabClickListener(int index, Bundle bundle) {
            tabIndex = index;
            tabBundle = bundle;
        }

        @Override
        public void onClick(View v) {
            String treeCode = tabItems.get(tabIndex).getTreeCode();
            // A denied permission stops the click before it counts toward the debug dialog.
            if (!PermissionChecker.getInstance().checkPermission(treeCode))
                return;
            long clickTime = System.currentTimeMillis();
            // For example, clicks at 0, 500 and 900 ms on one tab give counts 1, 2 and 3. A click
            // on another tab, or one a full second later, resets the count to 1.
            if (tabIndex == sLastClickedIndex && (clickTime - sLastClickTime) < 1000) {
                sClickCount++;
            } else {
                sLastClickedIndex = tabIndex;
                sClickCount = 1;
            }
            sLastClickTime = clickTime;

            // The count is not reset here, so further quick clicks keep opening the dialog and
            // never select the tab.
            if (sClickCount >= sDebugClickThreshold) {
                final EditText editText = new EditText(context);

                AlertDialog.Builder inputDialog = new AlertDialog.Builder(
                        context);
                inputDialog.setTitle(R.string.dbg_enter_pwd).setView(editText);

                inputDialog.setNegativeButton(R.string.dbg_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                inputDialog.setPositiveButton(R.string.dbg_define, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed input must equal the dbg_pwd string resource; on a wrong
                        // entry the dialog just closes.
                        if (context.getString(R.string.dbg_pwd).equals(editText.getText().toString().trim())) {
                            Class<?> aClass = WinDebugHelper.getDebugCatalogActivity();
                            if(aClass != null) {
                                Intent intent = new Intent(context, aClass);
                                // NEW_TASK lets the start work when context is not an activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
                );

                AlertDialog dialog = inputDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                // A tag set by clickTabWithBundle is copied into the bundle under chatTag.
                Object object = v.getTag();
                if (object != null) {
                    Bundle chatTag = (Bundle) object;
                    tabBundle.putBundle("chatTag", chatTag);
                }
                // Clicking a badged tab clears its badge and removes its treeCode from the stored
                // key_news_treecode string.
                if (newsBadgeTabs.size() > 0) {
                    if (newsBadgeTabs.contains(tabIndex)) {
                        ImageView newsIcon = (ImageView) v.findViewById(R.id.news_icon);
                        newsIcon.setVisibility(View.GONE);
                        newsBadgeTabs.remove(Integer.valueOf(tabIndex));
                        
                        // 更新内存微新闻已读状态
                        String allTreeCode = tabItems.get(tabIndex).getTreeCode();
                        MessageFlagCache.markUnread(allTreeCode);
                        
                        // 更新SP
                        String lastKeyName = Preferences.getString(getContext(),
                                "key_news_treecode");
                        
                        if (allTreeCode != null && lastKeyName != null) {
                            if (lastKeyName.contains(allTreeCode)) {
                                // For example, stored "A1B2" with treeCode "A1" becomes "B2";
                                // replace removes every occurrence.
                                String newKeyName = lastKeyName.replace(allTreeCode, "");
                                Preferences.putString(getContext(),
                                        "key_news_treecode",
                                        newKeyName);
                            }
                        }
                    }
                }
                selectedTab = tabIndex;
                // The listener must be set through setOnTabChangedListener before any tab is
                // clicked.
                tabSelectedListener.onTabSelected(tabIndex, tabBundle);
            }
        }
    }

    public List<TabItem> getChildTabBar() {
        // Returns the live list, not a copy.
        return tabItems;
    }

    public int getTabCount() {
        return tabItems.size();
    }

    public void setCurrentTab(int index) {
        // Indexes out of range or equal to currentIndex are ignored; otherwise the selected state
        // moves from the old view to the new one. setCurrentIndex changes only the number, so the
        // next call here deselects whichever view that number points to.
        if (index >= 0 && index < getTabCount() && index != currentIndex) {
            if (currentIndex != -1) {
                tabItems.get(currentIndex).getView().setSelected(false);
            }
            currentIndex = index;
            tabItems.get(currentIndex).getView().setSelected(true);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
    }

    public void setOnTabChangedListener(OnTabSelectedListener onTabSelectedListener) {
        this.tabSelectedListener = onTabSelectedListener;
    }

    /**
     * Sets the next number createTab uses in its ids.
     */
    public void setTabTagPix(int tabTagPix) {
        this.tabTagCounter = tabTagPix;
    }

    public static interface OnTabSelectedListener {
        void onTabSelected(int index, Bundle bundle);
    }


}
