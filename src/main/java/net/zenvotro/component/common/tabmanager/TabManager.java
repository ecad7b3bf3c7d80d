package net.zenvotro.component.common.tabmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.common.FCBlankController;
import net.zenvotro.component.common.tabspec.TabController;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TabItemFactory;
import net.zenvotro.component.xmlparser.MainConfigParser;
import net.zenvotro.winbase.log.Logger;

/**
 * Manages the tabs and switches the content view between them.
 */
public class TabManager implements TabWidget.OnTabSelectedListener {

    /**
     * Tag for the time-trace log calls in this class.
     */
    private final String TAG = TabManager.class.getSimpleName();

    /**
     * Process-wide instance, set only through setInstance; getInstance returns null until then.
     */
    private static TabManager instance = null;

    private final MainConfigParser xmlConfig;

    private final TabWidget tabWidget;

    private final Activity activity;

    private final int containerId;

    private final FrameLayout container;

    private View currentView;

    /**
     * Keyed by the page's tab id, not by the tag argument of addTab, so the "tag" that switchTab
     * reads from its Bundle must match a page tab id.
     */
    private final HashMap<String, TabInfo> tabsByTag = new HashMap<String, TabInfo>(); // <tag, TabInfo>

    private final List<TabController> controllers = new ArrayList<TabController>(); // all the loaded TabControllers

    /**
     * Set to true by the first addTabReplacing call and never reset.
     */
    private boolean replaced = false; // whether the TabPage replaced

    private TabInfo currentTab;

    private TabSpecListener tabListener;

    /**
     * Stays -1 until the first switch records a previous index.
     */
    private int previousIndex = -1;

    private int selectedIndex = 0;

    /**
     * Construct a new Tab manager.
     *
     * @param activity     the hosting activity.
     * @param tabWidget    the TabWiget layout view.
     * @param containerId  the id of the FrameLayout in the activity that holds the tab content views.
     */
    public TabManager(Activity activity, TabWidget tabWidget, int containerId) {
        this.activity = activity;
        this.xmlConfig = MainConfigParser.getInstance();
        this.tabWidget = tabWidget;
        this.containerId = containerId;
        // The container must exist in the activity's current layout and be a FrameLayout, or the
        // cast fails.
        this.container = (FrameLayout) activity.findViewById(this.containerId);
        // Registering here routes every widget selection into switchTab through onTabSelected.
        this.tabWidget.setOnTabChangedListener(this);
    }

    /**
     * Create a new TabItem for Tab Manager.
     *
     * @param page     the data source of tab.
     * @param tag      the tag for TabItem.
     * @param extras   the extras of the tab.
     * @param replaced whether the TabItem is added as a hidden tab.
     */
    private void addTabView(final TabWidget.TabPage page, final String tag, Bundle extras, boolean replaced) {
        final String tabId = page.getTabId();
        final TabInfo tabInfo = new TabInfo(tabId, tag, extras);
        // A second page with the same tab id replaces the earlier TabInfo in the map, but the
        // widget still gets a second item.
        tabsByTag.put(tabId, tabInfo);
        // The page content must be a TabItemFactory, or this cast throws.
        final TabItemFactory tabItemFactory = (TabItemFactory) page.content;
        tabItemFactory.setDrawerStyle(ResourceBase.isDrawerLayout());
        final View view = page.content.getView();
        TabItem item = new TabItem();
        item.setView(view);
        // The item's tag holds the page tab id and its tab id holds the tag argument.
        item.setTag(tabId);
        item.setTabId(tag);
        // Extras must be non-null; an absent "treecode" leaves the item's tree code null.
        item.setTreeCode(extras.getString("treecode"));
        if (replaced) {
            tabWidget.addHiddenTab(item);
        } else {
            tabWidget.addTab(item);
        }
    }

    public static void setInstance(TabManager instance) {
        TabManager.instance = instance;
    }

    public static TabManager getInstance() {
        return instance;
    }

    /**
     * Get all tabs by tag.
     *
     * @return the tabs.
     */
    public HashMap<String, TabInfo> getTabs() {
        return tabsByTag;
    }

    /**
     * Switch to a tab navi by index.
     *
     * @param index navi position.
     */
    public void switchIndex(int index) {
        // Indices are updated before the click, so if the click reaches switchTab with the same
        // index, its own index update is skipped and previousIndex keeps the value set here.
        previousIndex = selectedIndex;
        selectedIndex = index;
        tabWidget.clickTabAt(index);
    }

    /**
     * Switch tab.
     *
     * @param index the index to switch.
     * @param extra the extra to switch.
     */
    public void switchTab(int index, Bundle extra) {
        // Extra must be non-null, and its "tag" must be a key of tabsByTag, or an
        // IllegalArgumentException follows.
        final String tag = extra.getString("tag");
        final TabInfo tabInfo = tabsByTag.get(tag);

        if (null == tabInfo) {
            throw new IllegalArgumentException(String.format("Not find tab's tag=%s", tag));
        }

        // Reselecting the tab that is already shown does nothing unless a "chatTag" is passed.
        // When currentTab is null, the first clause is already true, so the later clauses never
        // dereference it.
        if (currentTab != tabInfo || (extra.containsKey("chatTag") || null == currentTab.getSpec())
                || (null != currentTab && null != currentTab.getSpec() && !currentTab.getSpec().isShown())) {

            tabWidget.setCurrentTab(index);

            // setTabListener must be called before the first switch; the listener is invoked here
            // without a null check.
            tabListener.onTabRequested(tabInfo);

            // set previous and selected index
            if (selectedIndex != index) {
                previousIndex = selectedIndex;
                selectedIndex = index;
            }

            // If the Tab needs login then go to login
            if (tabInfo != null) {
                Bundle tagBundle = tabInfo.getExtras();
                // A tab whose extras carry "dk" = "1" requires login. The old spec is hidden and
                // currentTab is moved to the target without building a new one. The next request for
                // it still passes the check above, because its spec is null.
                if (tagBundle != null && "1".equals(tagBundle.getString("dk"))) {
                    if (!UserManager.getInstance(activity).isLoggedIn(ChannelChecks.isEnterpriseChannel() || ChannelChecks.isConsumerChannel())) {
                        Bundle loginArgs = new Bundle();
                        loginArgs.putBoolean("dectorView", true);
                        NaviEngine.doJumpToLogin(activity, ComponentConstants.loginLabel, loginArgs);
                        if (null != currentTab && null != currentTab.getSpec()) {
                            currentTab.getSpec().hide();
                        }
                        currentTab = tabInfo;
                        return;
                    }
                }
            }

            // Hide the current tab spec view if it exist
            if (null != currentTab && null != currentTab.getSpec()) {
                // Hiding the old spec before the new one is shown also runs its onRefresh, since
                // BaseTabController.hide calls it.
                currentTab.getSpec().hide();
            }

            // create tabInfo's spec if it has none or a chat tag is passed
            if (null != tabInfo && (null == tabInfo.getSpec() || extra.containsKey("chatTag"))) {

                // A "chatTag" forces a new controller even when one exists; the old one is only
                // paused, and it stays in the controllers list.
                if (null != tabInfo.getSpec()) {
                    tabInfo.getSpec().onPause();
                }

                try {
                    // "action" is an ordinal of ItemType. A missing key gives 0, the first
                    // constant. An out-of-range value throws, is caught below, and leaves the spec
                    // as it was.
                    int position = tabInfo.getExtras().getInt("action");
                    MenuItem2.ItemType type = MenuItem2.ItemType.values()[position];
                    TabController controller = null;
                    boolean defaultTab = true;

                    switch (type) {
                        case normal:
                            controller = (TabController) xmlConfig.findView(tabInfo.getTabName());
                            break;
                        case web:
                            controller = WinCordovaHelper.newInstanceFCWebViewController();
                            break;
                        // Addon tabs get no controller; the action runs on the tree item named by
                        // the switch Bundle's "treecode", not by the tab's stored extras.
                        case addon:
                            defaultTab = false;
                            TreeItem item = TreeItem.getOrLoad(extra
                                    .getString("treecode"));
                            new NaviEngine(null, item, activity).doAction();
                            break;
                        case execute:
                            defaultTab = false;
                            break;
                        default:
                            break;
                    }

                    // The blank controller is the fallback only for the types that expect one, so
                    // addon and execute tabs end with no spec.
                    if (null == controller && defaultTab) {
                        Logger.timeTraceArgs(TAG, "action的类型没有定义呢，稍等...viewLoaderName=" + tabInfo.getTabName());
                        controller = new FCBlankController();
                    }

                    final Bundle extras = tabInfo.getExtras();
                    // The chat Bundle is merged into the tab's extras before onCreate so the new
                    // controller receives it.
                    if(extra.containsKey("chatTag")){
                        extras.putBundle("chatTag",extra.getBundle("chatTag"));
                    }

                    if (null != controller) {
                        // onCreate runs before show, so BaseTabController's first show after this
                        // takes its after-creation branch.
                        controller.onCreate(activity, extras);
                        controller.setTag(tag);
                        tabInfo.setSpec(controller);
                        // The same controller can come back from the config lookup, so it is
                        // listed once.
                        if (!controllers.contains(controller)) {
                            controllers.add(controller);
                        }
                        // The listener always receives the whole list, not just the new
                        // controller.
                        tabListener.onTabSpecsLoaded(controllers);
                    }
                } catch (Exception e) {
                    // Any failure while building the controller is logged only; the tab then shows
                    // whatever spec it already had.
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            // May be null for addon or execute tabs or after a failure; the tab still becomes
            // current, with nothing shown.
            final TabController controller = tabInfo.getSpec();
            if (null != controller) {
                controller.show();
                currentView = tabInfo.getSpec().getContentView();
                // Each content view is added to the container once; later switches only toggle
                // visibility, so the views of every visited tab stay in the container.
                if (currentView.getParent() == null) {
                    container.addView(currentView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            currentTab = tabInfo;
        }
    }

    /**
     * Switch to tab by tag.
     *
     * @param tag the tag to switch
     */
    public void selectTabByTag(final String tag) {
        tabWidget.clickTab(tag);
    }

    /**
     * Switch to tab by tag with args.
     *
     * @param tag    the tag to switch.
     * @param bundle the extra to switch.
     */
    public void selectTabByTagAndArgs(final String tag, final Bundle bundle) {
        tabWidget.clickTabWithBundle(tag, bundle);
    }

    /**
     * Add a tab page into tabWidget.
     *
     * @param page  the instance of a tab
     * @param tag   the tag of the tab
     * @param extra the extras of the tab
     */
    public void addTab(final TabWidget.TabPage page,
                       final String tag,
                       final Bundle extra) {
        addTabView(page, tag, extra, false);
    }

    /**
     * Register the TabSpecListener for TabManger.
     *
     * @param l the TabSpecListener.
     */
    public void setTabListener(TabSpecListener l) {
        this.tabListener = l;
    }

    /**
     * Get current Controllers all the loaded.
     *
     * @return controllers
     */
    public List<TabController> getControllers() {
        return controllers;
    }

    @Override
    public void onTabSelected(final int index,
                              final Bundle extras) {
        switchTab(index, extras);
    }

    /**
     * Only shows the tag's news badge on the widget; the tab and its tabsByTag entry stay.
     */
    public void removeTabByTag(String tag) {
        tabWidget.showNewsBadge(tag);
    }

    public void addTabReplacing(final TabWidget.TabPage page,
                                final String tag, final Bundle extras) {
        addTabView(page, tag, extras, true);
        replaced = true;
    }

    public void resetSelection() {
        previousIndex = selectedIndex;
        // Index 0 is taken as the default tab's position.
        selectedIndex = 0;
        tabWidget.clickDefaultTab();
    }

    public void removeTab(final String tag) {
        // Only hides the tag's news badge; no tab is removed.
        tabWidget.hideNewsBadge(tag);
    }

    public int getPreviousIndex() {
        return previousIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void hideTabs() {
        tabWidget.setVisibility(View.GONE);
    }

    public boolean isReplaced() {
        return replaced;
    }
}
