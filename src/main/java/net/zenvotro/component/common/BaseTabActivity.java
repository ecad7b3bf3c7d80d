/*
 * Builds a tab bar from the tree codes in treecodeList and routes lifecycle, key, back and
 * activity-result events to the controller of the selected tab. initTabViews must run first. It
 * lets the subclass set content, creates the TabManager around the tab widget and registers the
 * two logout listeners, which onDestroy removes. onStateChanged then rebuilds every tab, selects a
 * start page and runs any page switch that showPage queued earlier. The manager reports back
 * through the TabSpecListener callbacks, and each lifecycle forward matches a controller's tag
 * against the stored tab state's id.
 */
package net.zenvotro.component.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.List;

import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.R;
import net.zenvotro.component.common.tabmanager.TabInfo;
import net.zenvotro.component.common.tabmanager.TabManager;
import net.zenvotro.component.common.tabmanager.TabSpecListener;
import net.zenvotro.component.common.tabmanager.TabWidget;
import net.zenvotro.component.common.tabspec.FCBaseController;
import net.zenvotro.component.common.tabspec.TabController;
import net.zenvotro.component.push.MessageFlagCache;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winconfig.WinLibInitHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.KeyboardUtil;

import org.json.JSONException;

public abstract class BaseTabActivity extends MainCoreBaseActivity implements TabSpecListener {

    public static final String TAG = BaseTabActivity.class.getSimpleName();

    /**
     * Null until initTabViews creates it and publishes it through TabManager.setInstance, which is
     * why onNewIntent checks it before use.
     */
    private TabManager tabManager;

    /**
     * Controllers delivered by onTabSpecsLoaded. Most lifecycle forwards search this list for the
     * one whose tag equals tabState's tab id, and stay silent while it is null.
     */
    private List<TabController> tabSpecs;

    /**
     * Last tab reported through onTabRequested. Its extras supply the "dk" value read on logout
     * and the "fccode" value read by onBackPressed.
     */
    private TabInfo tabState;

    private TabWidget tabWidget;

    /**
     * Page switch that showPage stores when tabs are not built yet. Each showPage call replaces
     * it, so only the latest request survives, and onStateChanged runs it after the start page has
     * been chosen.
     */
    private Runnable pageExtraRunnable;

    /**
     * 注销登出消息，关闭客户端
     */
    private MsgListener logoutAndFinishListener = new MsgListener() {

        @Override
        public void onMessage(Object obj, MsgType type, Object... args) {
            Logger.timeTraceInMain();
            BaseTabActivity.this.finish();
        }
    };

    /**
     * 注销登出消息，切换第一页
     */
    private MsgListener logoutListener = new MsgListener() {

        @Override
        public void onMessage(Object obj, MsgType type, Object... args) {
            Logger.timeTraceInMain();

            // Only when handleLogout returns false does the tab fall back to index 0, and only if
            // the current tab's extras carry dk "1".
            if (!WinLibInitHelper.handleLogout(activity)) {
                if (tabState != null) {
                    Bundle bundle = tabState.getExtras();
                    if (bundle != null && "1".equals(bundle.getString("dk"))) {
                        tabManager.switchIndex(0);
                    }
                }
            }
            Logger.timeTraceInMain();
        }
    };

    /**
     * Set at the end of onStateChanged and never reset in this class. showPage reads it to choose
     * between switching now and deferring.
     */
    private boolean tabsInitialized = false;

    /**
     * 根据启动参数判断显示哪个页面
     */
    @SuppressLint("NewApi")
    private int getStartPageIndex() {

        Logger.timeTraceInMain();

        // A nonzero showPageIndex is returned as is. Only 0 starts the search for the first tab
        // whose arguments carry dk "1".
        int page = showPageIndex;
        if (page == 0 && tabSpecs != null) {
            page = 0;
            for (TabController tab : tabSpecs) {
                Bundle bundle = tab.getArguments();
                if (bundle == null) {
                    // A tab whose arguments are null is skipped without advancing page.
                    continue;
                } else {
                    String dk = bundle.getString("dk");
                    if ("1".equals(dk)) {
                        // Example: three tabs with arguments, and the third has dk "1". page goes
                        // 1, 2, and the loop breaks at 2.
                        break;
                    }
                }
                page++;
            }
            // No match leaves page equal to the list size, so it falls back to the first tab.
            // Example: two tabs, neither with dk "1", gives page 2, which becomes 0.
            if (tabSpecs.size() == page) {

                page = 0;
            }

        }
        Logger.timeTraceInMain();
        return page;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onStateChanged(int state) {
        Logger.timeTraceInMain();
        // Empties the manager's tabs and controllers and resets the widget's bar, pixel offset and
        // selection to -1, so the loop rebuilds from nothing instead of appending to tabs from an
        // earlier state change.
        tabManager.getTabs().clear();
        tabManager.getControllers().clear();
        tabWidget.setTabTagPix(0);
        tabWidget.getChildTabBar().clear();
        tabWidget.setCurrentIndex(-1);
        for (int i = 0; i < treecodeList.size(); i++) {
            Logger.timeTraceInMain();
            try {
                Logger.timeTraceInMain();
                // A DaoException or JSONException while loading one tree code is logged and drops
                // only that tab, and the loop goes on with the next code.
                TreeItem treeItem = TreeItem.getOrLoad(treecodeList.get(i));

                // 添加这个if语句，为了“动态特殊处理”一个Tab页
                // 若fccode==FC_0000，则不需要去获取actionBitmap
                if (treeItem.getFc().equals("FC_0000")) {
                    Logger.timeTraceInMain();
                    // This tab replaces another through addTabReplacing, takes its caption from
                    // the config's resource name and has no icons. Its bundle has no "dk" key, so
                    // getStartPageIndex never stops on it by dk.
                    Bundle bundle = new Bundle();
                    bundle.putString("fccode", treeItem.getFc());
                    bundle.putString("fvcode", treeItem.getFv());
                    bundle.putString("treecode", treeItem.getTreeCode());
                    bundle.putString("ignore", treeItem.getConfig().getIgnore());
                    String debugFlag = Preferences.getString(this, "wincrm_debug_flag");
                    // Debug flag "1" forces cache "1". Otherwise the tree item's own cache setting
                    // is passed.
                    bundle.putString("cache", "1".equals(debugFlag) ? "1" : treeItem.getCacheSetting());
                    // The action type is stored as its enum ordinal, so whoever reads "action"
                    // must map it back with the same enum order.
                    bundle.putInt("action", treeItem.getAction().getActionType().ordinal());
                    tabManager.addTabReplacing(
                            tabWidget.createTab(treeItem.getConfig().getResName(), null, null), treeItem.getFc(),
                            bundle);
                    Logger.timeTraceInMain();

                } else {
                    Logger.timeTraceInMain();
                    // A missing action bitmap falls back to the bundled more-icon drawables. A
                    // loaded bitmap gets the screen density so the drawable is scaled for this
                    // display.
                    Bitmap actionNormalBitmap = getActionBitmap(treeItem, ResourcePaths.ResourceType.action_normal);
                    Bitmap actionPressedBitmap = getActionBitmap(treeItem, ResourcePaths.ResourceType.action_pressed);
                    Drawable actionNormal;
                    if (actionNormalBitmap != null) {
                        actionNormalBitmap.setDensity(screenDensityDpi);
                        actionNormal = new BitmapDrawable(getResources(), actionNormalBitmap);
                    } else {
                        actionNormal = getResources().getDrawable(R.drawable.component_ic_tab_more_nor);
                    }
                    Drawable actionPressed;
                    if (actionPressedBitmap != null) {
                        actionPressedBitmap.setDensity(screenDensityDpi);
                        actionPressed = new BitmapDrawable(getResources(), actionPressedBitmap);
                    } else {
                        actionPressed = getResources().getDrawable(R.drawable.component_ic_tab_mor_prs);

                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("fccode", treeItem.getFc());
                    bundle.putString("fvcode", treeItem.getFv());
                    bundle.putString("treecode", treeItem.getTreeCode());
                    bundle.putString("ignore", treeItem.getConfig().getIgnore());
                    bundle.putString("dk", treeItem.getConfig().getDk());

                    String debugFlag = Preferences.getString(this, "wincrm_debug_flag");
                    bundle.putString("cache", "1".equals(debugFlag) ? "1" : treeItem.getCacheSetting());
                    bundle.putInt("action", treeItem.getAction().getActionType().ordinal());

                    // The caption comes from the action name, unlike the special tab above, which
                    // uses the config resource name.
                    String caption = treeItem.getAction().getName();
                    tabManager.addTab(tabWidget.createTab(caption, actionNormal, actionPressed), treeItem.getFc(),
                            bundle);
                    Logger.timeTraceInMain();

                }

            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
        Logger.timeTraceInMain();
        // 加载TabWigit
        tabWidget.refreshTabs();
        // The listener is attached only after all tabs are added and the widget is refreshed.
        tabManager.setTabListener(this);

        // 若主页被替换，则要在初始化完成后，切换到被替换位置
        if (tabManager.isReplaced()) {
            tabManager.resetSelection();
        } else {
            // Without a replacement the start page comes from showPageIndex or the dk "1" search.
            int nPageIndex = getStartPageIndex();
            tabManager.switchIndex(nPageIndex);
        }
        Logger.timeTraceInMain();
        // 隐藏无用的
        boolean hide = false;
        // The bar is hidden for a single tab, or for two tabs when the manager reports a
        // replacement. With three or more tabs it stays visible.
        switch (tabManager.getTabs().size()) {
            case 1:
                hide = true;
                break;
            case 2:
                if (tabManager.isReplaced())
                    hide = true;
                break;
            default:
                break;
        }
        if (hide)
            tabManager.hideTabs();
        Logger.timeTraceInMain();

        // Set after the start page is selected, so a queued showPage switch runs last and
        // overrides that choice. Later showPage calls switch directly.
        tabsInitialized = true;
        if (pageExtraRunnable != null) {
            pageExtraRunnable.run();
        }


    }

    /**
     * Called first in initTabViews, before the tab widget and manager exist.
     */
    protected abstract void initContentView();

    @Override
    public int getCurrentTabIndex() {
        return tabManager.getSelectedIndex();
    }

    @Override
    public void onTabRequested(TabInfo tabState) {
        this.tabState = tabState;
    }

    @Override
    public void onTabSpecsLoaded(List<TabController> tabSpecs) {
        this.tabSpecs = tabSpecs;
        // The widget is refreshed once the controllers arrive, so its tabs match the newly loaded
        // list.
        tabWidget.refreshTabs();
    }

    @Override
    protected void initTabViews() {

        Logger.timeTraceInMain();

        initContentView();

        // The layout set by initContentView must contain R.id.tabwidget, and the manager places
        // tab content in R.id.realtabcontent.
        tabWidget = findViewById(R.id.tabwidget);
        // tabManager and tabWidget are null until initTabViews runs.
        tabManager = new TabManager(this, tabWidget, R.id.realtabcontent);

        TabManager.setInstance(tabManager);

        // These registrations are removed in onDestroy. Without that, MsgCenter would keep
        // references to this finished activity.
        MsgCenter.addListener(MsgType.MSG_LOGOUT, logoutListener);
        MsgCenter.addListener(MsgType.MSG_LOGOUT_AND_FINISH_MAINTAB, logoutAndFinishListener);
        Logger.timeTraceInMain();
    }

    @Override
    protected void onTreecodeUnavailable(String treecode) {
        tabManager.removeTab(treecode);
    }

    @Override
    protected void openTreecode(String treecode) {
        tabManager.removeTabByTag(treecode);
    }

    @Override
    protected void showPage(Intent intent) {
        // A missing extra gives page 0.
        final int page = intent.getIntExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 0);
        if (!tabsInitialized) {
            // Before onStateChanged the manager holds no tabs, so the switch is deferred to the
            // runnable.
            pageExtraRunnable = new Runnable() {
                @Override
                public void run() {
                    if (page != tabManager.getSelectedIndex()) {
                        tabManager.switchIndex(page);
                    }
                }
            };
        } else {
            if (page != tabManager.getSelectedIndex()) {
                tabManager.switchIndex(page);
            }
        }
    }

    @Override
    protected void updateTabState(String treeCode, boolean bViewable) {
        Logger.timeTraceInMain();
        // When viewable, the selected tab is only marked unread, and any other tab with this code
        // is removed by tag. Nothing happens when currentResource is null.
        if (bViewable) {
            Logger.timeTraceInMain();
            if (currentResource != null) {
                // The tree code's child position in currentResource is compared with the selected
                // tab index to decide whether it is the tab on screen.
                int nIndex = currentResource.indexOfChildCode(treeCode);
                if (nIndex == tabManager.getSelectedIndex()) {
                    Logger.timeTraceInMain();
                    MessageFlagCache.markUnread(treeCode);
                } else {
                    Logger.timeTraceInMain();
                    tabManager.removeTabByTag(treeCode);
                }
            }
        } else {
            tabManager.removeTabByTag(treeCode);
        }

    }

    @Override
    protected void clearNewsTreecodes() {
        Logger.timeTraceInMain();
        // The stored value is a pipe-separated list. Empty segments are skipped, so "a||b" splits
        // into a, "" and b, and only a and b are removed.
        String modifiedTreecodes = Preferences.getString(getApplicationContext(), "key_news_treecode");
        if (null != modifiedTreecodes) {
            String[] treecodes = modifiedTreecodes.split("\\|");
            if (treecodes != null && treecodes.length > 0) {
                for (String treecode : treecodes) {
                    if (!TextUtils.isEmpty(treecode)) {
                        tabManager.removeTabByTag(treecode);
                    }
                }
            }

        }
        // The super call runs after the tabs are removed.
        super.clearNewsTreecodes();
        Logger.timeTraceInMain();
    }

    /**
     * Empty hook that showLeftTab calls after hiding the soft keyboard.
     */
    public void toggleMenu() {

    }

    public TabManager getTabManager() {
        return tabManager;
    }

    @Override
    protected void showHome() {
        // 若主页被替换，则要返回到被替换位置
        if (tabManager.isReplaced()) {
            tabManager.resetSelection();
        } else {
            finish();
        }
    }

    @Override
    protected void showLeftTab() {
        KeyboardUtil.hideSoftKeyboard(this);
        toggleMenu();
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login result, the current tab is clicked again so it can reload.
        if (resultCode == RESULT_OK && requestCode == ComponentConstants.loginLabel) {
            tabWidget.clickCurrentTab();
        }
        // The result is forwarded only to the controller whose tag matches the current tab id.
        // Other tabs never see it.
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                String tabTag = tab.getTag();
                if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                    tab.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The current controller gets the back press first. If it does not handle it, a replaced
        // home returns to the replaced position unless the current tab is the FC_0000 one, and
        // otherwise the default back runs.
        if (tabState == null || tabState.getSpec() == null || !tabState.getSpec().handleBackPressed()) {
            // 若主页被替换，则要返回到被替换位置
            if (tabManager.isReplaced() && !"FC_0000".equals(tabState.getExtras().getString("fccode"))) {
                tabManager.resetSelection();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.timeTraceInMain();
        super.onDestroy();
        // Unlike the other lifecycle forwards, destruction reaches every controller, not only the
        // current one.
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                tab.onDestroy();
            }
        }

        MsgCenter.removeListener(logoutListener);
        MsgCenter.removeListener(logoutAndFinishListener);
        Logger.timeTraceInMain();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.timeTraceInMain();
        // Key events go to dispatchKey only when the current tab's controller is an
        // FCBaseController, and its return value is passed back. Any other case falls through to
        // the default handling.
        TabController tabSpec = null;
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                String tabTag = tab.getTag();
                if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                    tabSpec = tab;
                    break;
                }
            }
        }

        if (tabSpec != null) {
            if (tabSpec != null && tabSpec instanceof FCBaseController) {
                return ((FCBaseController) tabSpec).dispatchKey(this, keyCode, event);
            } else
                return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.timeTraceInMain();
        super.onNewIntent(intent);

        Logger.debugObjects(new Object[]{TAG, "onResume"});

        if (intent != null) {
            // An fccode inside the "bundledata" bundle selects the tab carrying that tag.
            if (intent.getExtras() != null && intent.getExtras().containsKey("bundledata")) {

                Bundle extras = intent.getExtras();
                String fccode = extras.getBundle("bundledata").getString("fccode");
                if (fccode != null && tabManager != null)
                    tabManager.selectTabByTag(fccode);
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // chat下move换页面
                if (bundle.containsKey("chat")) {
                    // The fccode read here comes from the top-level extras, and the whole extras
                    // bundle is handed to the tab as arguments.
                    String fccode = bundle.getString("fccode");
                    if (fccode != null && tabManager != null)
                        tabManager.selectTabByTagAndArgs(fccode, bundle);
                }
            }

            // A pageIndex above 0 wins; 0 or missing counts as absent. Otherwise a nonzero
            // showPageIndex is sticky, and if it is 0 the ACTION_SHOW_PAGE value becomes the new
            // showPageIndex. Example: showPageIndex 0, extra 2, no pageIndex gives page 2, and
            // showPageIndex stays 2 for later intents.
            int pageIndex = intent.getIntExtra("pageIndex", -1);
            int page = intent.getIntExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 0);
            if (pageIndex > 0) {
                page = pageIndex;
            } else {
                if (showPageIndex != 0) {
                    page = showPageIndex;
                } else {
                    showPageIndex = page;
                }
            }
            // Out-of-range pages are ignored. tabManager is null before initTabViews.
            if (page >= 0) {
                if (tabManager != null) {
                    if (page < tabManager.getTabs().size()) {
                        tabManager.switchIndex(page);
                    }
                }
            }
            Logger.timeTraceInMain();
        }
    }

    @Override
    public void onPause() {
        Logger.timeTraceInMain();
        super.onPause();
        Logger.debugObjects(new Object[]{TAG, "onPause"});
        // Only the current tab's controller is paused. onRestart and onResume below likewise reach
        // only that controller, calling onStart and onResume on it.
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                String tabTag = tab.getTag();
                if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                    tab.onPause();

                    break;
                }
            }
        }
        Logger.timeTraceInMain();
    }

    @Override
    protected void onRestart() {
        Logger.timeTraceInMain();
        Logger.debugObjects(new Object[]{TAG, "onRestart"});
        super.onRestart();
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                String tabTag = tab.getTag();
                if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                    tab.onStart();
                    break;
                }
            }
        }
        Logger.timeTraceInMain();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored state goes only to the current tab, and only when its controller is an
        // FCBaseController. onSaveInstanceState below applies the same filter when writing state.
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                if (tab instanceof FCBaseController) {
                    String tabTag = tab.getTag();
                    if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                        ((FCBaseController) tab).updateBundle(savedInstanceState);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.timeTraceInMain();
        super.onResume();
        Logger.debugObjects(new Object[]{TAG, "onResume"});
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                String tabTag = tab.getTag();
                if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                    tab.onResume();
                    break;
                }
            }
        }
        Logger.timeTraceInMain();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabSpecs != null) {
            for (TabController tab : tabSpecs) {
                if (tab instanceof FCBaseController) {
                    String tabTag = tab.getTag();
                    if (tabTag != null && tabState.getTabId() != null && tabTag.equals(tabState.getTabId())) {
                        ((FCBaseController) tab).handleBundle(outState);
                        break;
                    }
                }
            }
        }
    }

}
