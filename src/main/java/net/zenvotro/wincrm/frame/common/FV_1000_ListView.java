/*
 * Shows the children of a resource tree node as a list page, building each row from the node's
 * format items as text and image parts. When the channel has one, it also drives a left navigation
 * drawer that lives in the main tab activity. onCreate inflates the layout and wires the drawer.
 * updateTitleBar and setupBackButton fill the title bar, the cart button and the drawer contents,
 * and onViewReady creates the ResourceItemAdapter once, rebinds the page item and rebuilds every
 * row. Images arrive through onBitmapLoaded and are matched to cached rows by file name, and
 * message-center events show or hide per-row news icons. Row clicks go through NaviEngine; cart
 * and web-grabber channels use request and result codes, which onActivityResult turns into a
 * static cart count or a finished host.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.MainTabActivity;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.push.MessageFlagCache;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.store.TreecodeDao;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.downloadui.DownloadActivityV2;

import org.json.JSONException;

/**
 * Keeps one ResourceItemAdapter for the page's own list and, when the channel has a left drawer, a
 * DrawerAdapter for the drawer list; both resolve tree codes through TreeItem.getOrLoad.
 */
public class FV_1000_ListView extends ResourcePageBase {
    public static final String TAG = FV_1000_ListView.class.getSimpleName();
    /**
     * Codes 5 and 6 form a pair: rows open items for result with 5, an FC_3400 row sets 6 on its
     * host before jumping back, and onActivityResult counts only that exact pair.
     */
    private static final int RESULT_CODE_FOR_SHOPPING_CART = 6;
    private static final int REQUEST_CODE_FOR_SHOPPING_CART = 5;
    /**
     * Codes 7 and 8 form the web-grabber pair: FC_PROMOTION_ARTICLE rows open with 7, and a result
     * of 8 for request 7 finishes the host activity.
     */
    private static final int REQUEST_CODE_FOR_WEB_GRABER = 7;
    private static final int RESULT_CODE_FOR_WEB_GRABER = 8;
    private ResourceItemAdapter contentAdapter;
    private ListView listView;
    /**
     * Parent of the activity passed to onCreate, taken with getParent, which is null when that
     * activity is not embedded; it owns the notice dialogs.
     */
    private Activity parentActivity;
    /**
     * Current main tab activity; drawer lookups, city switching and drawer navigation all go
     * through it.
     */
    private Activity mainActivity;
    /**
     * Created lazily in setupBackButton and released in onPause; DrawerAdapter reads drawer icons
     * from its cache.
     */
    private ImageLoader imageCache;
    private Context appContext;
    /**
     * Horizontal shift last applied to contentFrame by onDrawerSlide, so each slide event scrolls
     * only by the change since the previous event.
     */
    private int lastScrollOffset = 0;
    private TextView drawMenuText;
    /**
     * Static, so the count of items added to the cart is shared by all page instances;
     * onActivityResult raises it and updateCartButton shows it.
     */
    private static int cartCount = 0;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private DrawerAdapter drawerAdapter;
    /**
     * Static holder for the drawer header text view, written by initDrawerHeader and read back in
     * setupBackButton.
     */
    private static View sharedView;
    private View rootView;
    private TextView descView;
    /**
     * Main activity's content frame, scrolled sideways while the drawer slides.
     */
    private View contentFrame;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.timeTraceInMain();
        // Cart channels count an add only when the reply matches request 5 and result 6; any other
        // reply leaves the count unchanged.
        if(ChannelChecks.isCartChannel() || ChannelChecks.isCartStoreChannel() || ChannelChecks.isCartStatChannel()) {
            if(requestCode == REQUEST_CODE_FOR_SHOPPING_CART && resultCode == RESULT_CODE_FOR_SHOPPING_CART) {
                cartCount++;
            }
        } else if(ChannelChecks.isWebGraberChannel()) {
            if(requestCode == REQUEST_CODE_FOR_WEB_GRABER && resultCode == RESULT_CODE_FOR_WEB_GRABER) {
                hostActivity.finish();
            }
        }
        Logger.timeTraceInMain();
    }

    @Override
    protected void onBitmapLoaded(int position, String resourceKeyGiven,
                                                  Bitmap loadedBitmap) {
        Logger.timeTraceInMain();
        super.onBitmapLoaded(position, resourceKeyGiven, loadedBitmap);
        // applyLoadedImage wraps its work in UtilsThread.runOnMainThread before it touches any row
        // view.
        contentAdapter.applyLoadedImage(position, resourceKeyGiven, loadedBitmap);
        Logger.timeTraceInMain();
    }

    @Override
    public void onCreate(Activity parentActivity, Bundle savedInstanceState) {
        super.onCreate(parentActivity, savedInstanceState);
        Logger.timeTraceInMain();

        // The application context is used for views, strings and resources created later in the
        // page.
        appContext = parentActivity.getApplicationContext();
        this.parentActivity = parentActivity.getParent();
        this.mainActivity = MainTabActivity.getCurrentActivity();

        // Inflating against a throwaway LinearLayout with attach set to false gives the root
        // LinearLayout layout params without adding it anywhere; getContentView hands this root
        // out.
        rootView = inflater.inflate(R.layout.component_acvt_cmmn_fv_1000_list_layout, new LinearLayout(appContext), false);
        listView = (ListView) rootView.findViewById(R.id.list);
        // Dividers start off; onViewReady adds a 1px divider only when the first format item is
        // text.
        listView.setDivider(null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        titleBar.setBackBtnVisiable(View.GONE);

        descView = (TextView) rootView.findViewById(R.id.desc);
        // With a non-empty linkage key, touches on this list are registered with ListScrollManager
        // under that key.
        if (!TextUtils.isEmpty(linkageKey)) {
            ListScrollManager.getInstance().bindTouchListener(linkageKey, listView);
        }

        // initLeftDrawer must run before initDrawerHeader because it looks up drawerLayout and
        // drawerListView, which initDrawerHeader uses. Both need the main activity layout to contain
        // drawer_layout, left_drawer and content_frame.
        if(ChannelChecks.hasLeftDrawer()) {
            initLeftDrawer();
            initDrawerHeader();
        }
        Logger.timeTraceInMain();
        // messageListener acts only once pageItem and contentAdapter both exist, and
        // contentAdapter is still null at this point.
        MsgCenter.send(messageListener, MsgType.NEW_MSG_COMMING);
        MsgCenter.send(messageListener, MsgType.MSG_ACTIVITY_OPENED);
    }

    @Override
    protected void updateTitleBar(PageLayout layoutInfo) {
        Logger.timeTraceInMain();
        super.updateTitleBar(layoutInfo);
        Logger.timeTraceInMain();
        if(titleBar != null) {
            if("FC_7000".equals(fcCode)) {
                // 长按标题栏跳转到下载页面
                titleBar.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(hostActivity, DownloadActivityV2.class);
                        NaviEngine.doJumpForward(hostActivity, intent);
                        return true;
                    }
                });
            }

            // Refreshed on each title bar update, so the button reflects the current static
            // cartCount.
            updateCartButton();
            // These three channels clear the right button's background.
            if(ChannelChecks.isCollectChannel() || ChannelChecks.isTransparentTitleChannel() || ChannelChecks.isClearTitleChannel()) {
                titleBar.setRightBackground(R.color.transparent);
            }
        }
        Logger.timeTraceInMain();
    }

    @Override
    protected void onExecuteAction(TreeItem item) {
        Logger.timeTraceInMain();
        // Only the collect channel handles collect actions here; any other non-null item goes to
        // the base class, and a null item is dropped.
        if (ChannelChecks.isCollectChannel()&&
                item!= null && item.getAction().getExecType() == MenuItem2.ExecType.collect) {
            if(pageItem!= null) {
                String treeCode = pageItem.getTreeCode();
                // The current page's tree code is the value checked and stored.
                TreecodeDao treeDao = new TreecodeDao();
                // 已收藏则提示重复，否则写入收藏并提示结果
                if (treeDao.existsTreecode(treeCode)) {
                    ToastHelper.showMessage(hostActivity.getApplicationContext(), R.string.mmbr_collect_repeat);
                } else if (treeDao.insertTreecode(treeCode)) {
                    ToastHelper.showMessage(hostActivity.getApplicationContext(), R.string.mmbr_collect_succ);
                    // A successful insert also logs a stat event carrying the title's name URL.
                    WinStatUtils.addEvent(hostActivity.getApplicationContext(), "FV_1000_ListView", pageItem.getTitle().getNameUrl());
                } else {
                    ToastHelper.showMessage(hostActivity.getApplicationContext(), R.string.mmbr_collect_fail);
                }
            }
        }else {
            if(item != null) {
                super.onExecuteAction(item);
            }
        }
        Logger.timeTraceInMain();
    }

    /**
     * Does nothing when loading finishes; row setup happens in onViewReady.
     */
    @Override
    public void onLoadFinished() {

    }

    /**
     * 更新标题栏中的购物车按钮及其数量
     */
    private void updateCartButton() {
        Logger.timeTraceInMain();
        // Applies only to pages with fc code FC_3410 that have both a title bar and a title
        // layout.
        if(pageItem != null) {
            PageLayout pageLayout = pageItem.getTitle();
            if (this.titleBar != null && pageLayout != null && "FC_3410".equals(fcCode)) {
                // The cart-stat channel restyles the button on every update; other channels
                // restyle it only while the count is still 0, so at count 2 the style is kept and
                // only the number changes.
                if (ChannelChecks.isCartStatChannel()) {
                    styleCartButton(pageLayout);
                } else {
                    if (cartCount == 0) {
                        styleCartButton(pageLayout);
                    }
                }
                // The count becomes the button title, and the button is enabled only above zero: 0
                // gives a disabled "0", and 3 gives an enabled "3".
                titleBar.setRightBtnTitle(String.valueOf(cartCount));
                if (cartCount > 0){
                    titleBar.setRightBtnEnabled(true);
                }else {
                    titleBar.setRightBtnEnabled(false);
                }
            }
        }
        Logger.timeTraceInMain();
    }

    public static void setSharedView(View view) {
        sharedView = view;
    }

    /**
     * 设置CART样式
     * @param pageLayout 页面节点树中title节点对象
     */
    private void styleCartButton(PageLayout pageLayout) {
        Logger.timeTraceInMain();
        Drawable drawableNormal = this.hostActivity.getResources().getDrawable(R.drawable.component_btn_shoppingart_nor);
        Drawable drawablePress = this.hostActivity.getResources().getDrawable(R.drawable.component_btn_shoppingart_prs);
        // Right buttons take the title's right URL plus the normal and pressed cart drawables, and
        // the gravity pins the button content to the top end corner.
        titleBar.setRightButtons(pageLayout.getRiStUrl(), drawableNormal,
                drawablePress);
        titleBar.setRightBtntGravity(Gravity.TOP | Gravity.END);

        Logger.timeTraceInMain();
    }

    /**
     * 获取绘制的text对象
     */
    public static View getSharedView() {
        return sharedView;
    }

    /**
     * 初始化左侧拉出菜单
     */
    private void initLeftDrawer() {
        Logger.timeTraceInMain();
        // All three ids are looked up in the main activity, not in rootView, so the drawer belongs
        // to the tab host rather than to this page.
        contentFrame = mainActivity.findViewById(R.id.content_frame);
        drawerLayout = (DrawerLayout)mainActivity.findViewById(R.id.drawer_layout);
        drawerLayout.setBackgroundResource(R.drawable.component_bg_tab_drawer);
        drawerListView = (ListView)drawerLayout.findViewById(R.id.left_drawer);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.timeTraceInMain();
                // Position 0 is the header view added in initDrawerHeader, so clicks on it are
                // ignored.
                if (position != 0) {
                    drawerListView.setItemChecked(position, true);
                    TreeItem drawerItem;
                    try {
                        // On a ListView with one header, position n maps to adapter row n-1, whose
                        // item is a tree code string; a load failure returns early and leaves the
                        // drawer open.
                        drawerItem = TreeItem.getOrLoad((String) parent.getItemAtPosition(position));
                    } catch (ContentDao.DaoException e) {
                        Logger.timeTraceError(e);
                        return;
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                        return;
                    }
                    if("FC_A300".equals(drawerItem.getFc())) {
                        // 切换城市
                        String sapCode = drawerItem.getConfig().getSapCode();
                        // A city is applied only when its code differs from the stored one: the
                        // tab host goes back to tab 0 and is told the city changed. Picking the
                        // current city only closes the drawer.
                        if (sapCode != null && !sapCode.equals(PreferenceStore.getCityCode())) {
                            PreferenceStore.setCityCode(sapCode);
                            ((MainTabActivity)mainActivity).getTabManager().switchIndex(0);
                            ((MainTabActivity)mainActivity).onCityChanged();
                        }
                    } else {
                        // Other entries run their navigation action against the main activity,
                        // with no parent list.
                        new NaviEngine(null, drawerItem, mainActivity).doAction();
                    }
                    // Every pick that loads closes the drawer and records a stat event with the
                    // entry's name, whether or not the city changed.
                    drawerLayout.closeDrawer(drawerListView);
                    WinStatUtils.addEvent(mainActivity, "FC_LEFT_DRAW_CHOICE", drawerItem.getConfig().getResName());
                    Logger.timeTraceInMain();
                    return;
                }
            }
        });
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int i) {
                Logger.timeTraceInMain();
            }

            @Override
            public void onDrawerOpened(View view) {
                Logger.timeTraceInMain();
            }

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerSlide(View view, float v) {
                Logger.timeTraceInMain();
                // The slide fraction v runs from 0 to 1. With a 600px drawer, v = 0.5 gives 50
                // percent and a 300px target; if the last offset was 0, the frame scrolls by -300
                // and its content moves 300px right. Closing back to v = 0 then scrolls by +300 to
                // undo it.
                int drawer_offset = Float.valueOf(100 * v).intValue();
                int max_offset = drawerListView.getWidth();
                int final_offset = max_offset * drawer_offset / 100;
                int diff = final_offset - lastScrollOffset;
                contentFrame.scrollBy(-diff, 0);
                lastScrollOffset = final_offset;
                Logger.timeTraceInMain();
            }
        });
    }

    /**
     * 初始化左侧抽屉菜单的头部
     */
    private void initDrawerHeader() {
        Logger.timeTraceInMain();
        // Runs once per page: a set drawMenuText means the header already exists. The header-count
        // check keeps a second header out of a drawer list that other pages share.
        if(drawMenuText == null) {
            if(drawerListView.getHeaderViewsCount() == 0) {
                View headerView = inflater.inflate(R.layout.wincrm_item_tab_draw_layout, new LinearLayout(appContext), false);
                headerView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                drawMenuText = (TextView) headerView.findViewById(R.id.draw_menu_txt);
                // The header text view is kept in a static so setupBackButton can reach it through
                // getSharedView, even from another instance.
                setSharedView(drawMenuText);
                drawerListView.addHeaderView(headerView);
            }

            if(ChannelChecks.isDrawerOpenChannel() || ChannelChecks.isDrawerShownChannel()) {
                // 左侧抽屉菜单打开
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        Logger.timeTraceInMain();
    }

    /**
     * 动态加载数据
     */
    @Override
    protected void setupBackButton(PageLayout parent) {
        Logger.timeTraceInMain();
        super.setupBackButton(parent);
        // Runs only when the layout's left type (getLiTy) is 5 and the channel has a left drawer. The
        // layout needs at least one child code: element 0 is read three times below, and an empty
        // list throws IndexOutOfBoundsException.
        if(parent.getLiTy() == 5 && ChannelChecks.hasLeftDrawer()) {
            // One loader per page; its callback only redraws the drawer list, so DrawerAdapter can
            // pick up icons that are now in the cache.
            if(imageCache == null) {
                imageCache = new ImageLoader(hostActivity);
                imageCache.setListener(new ImageLoader.LoadListener() {
                    @Override
                    public void onStateChanged(int state) {
                        Logger.timeTraceInMain();
                    }

                    @Override
                    public void onImageLoaded(int position, String resourceKeyGiven,
                                                              Bitmap loadedBitmap) {
                        Logger.timeTraceInMain();
                        if(drawerAdapter != null) {
                            drawerAdapter.notifyDataSetChanged();
                        }
                        Logger.timeTraceInMain();
                    }
                });
            }
            // The first left node supplies the drawer's image request, the header text and the
            // drawer's entries.
            imageCache.loadResourceImage(parent.getLeftNodes().get(0), (com.nostra13.universalimageloader.core.assist.ImageSize) null, (DisplayImageOptions) null);
            drawMenuText = (TextView)getSharedView();
            if(drawMenuText != null) {
                // A missing shared header view just leaves the header text unset.
                drawMenuText.setText(parent.getLeftNodes().get(0).getConfig().getResName());
            }
            // The back button opens the drawer instead of navigating back. It logs the title's
            // left URL, or an empty string when the page has no title layout.
            titleBar.setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.timeTraceInMain();
                    String action = (pageItem.getTitle() != null ? pageItem.getTitle().getLiStUrl() : "");
                    WinStatUtils.addEvent(mainActivity, "FC_LEFT_DRAW", action);
                    drawerLayout.openDrawer(Gravity.START);
                    Logger.timeTraceInMain();
                }
            });
            // A new adapter is created on each call and fed the first left node's child codes,
            // which DrawerAdapter resolves to tree items as it draws each row.
            drawerAdapter = new DrawerAdapter();
            drawerListView.setAdapter(drawerAdapter);
            drawerAdapter.setItems(parent.getLeftNodes().get(0).copyChildCodes());
        }
        Logger.timeTraceInMain();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * NEW_MSG_COMMING re-evaluates every news row from MessageFlagCache, while MSG_ACTIVITY_OPENED
     * hides all of them regardless of their flags.
     */
    private MsgListener messageListener = new MsgListener() {
        @Override
        public void onMessage(Object infoGiven, MsgType msgTypeGiven, Object... paramsGiven) {
            if (pageItem != null && contentAdapter != null) {
                switch (msgTypeGiven) {
                    case NEW_MSG_COMMING:
                        Logger.timeTraceInMain();
                        contentAdapter.refreshNewsIcons();
                        break;
                    case MSG_ACTIVITY_OPENED:
                        Logger.timeTraceInMain();
                        contentAdapter.hideAllNewsIcons();
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        // The listener is removed and cached rows are dropped, so after resume getView builds the
        // rows again.
        MsgCenter.removeListener(messageListener);
        if(contentAdapter != null) {
            contentAdapter.clearItemViews();
        }
        super.onPause();
        Logger.timeTraceInMain();
        // The drawer image loader is released only if setupBackButton created one.
        if(imageCache != null) {
            imageCache.release();
        }
        Logger.timeTraceInMain();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.timeTraceInMain();
        if(contentAdapter != null) {
            // On stop, news icons and the progress bars of visible rows are redrawn from their
            // current state.
            contentAdapter.refreshNewsState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected AdapterView<?> getListView() {
        return listView;
    }

    @Override
    protected void onViewReady() {
        Logger.timeTraceInMain();

        // desc view
        if(pageItem != null) {
            String serial = null;
            ResourceNode config = pageItem.getConfig();
            if (config != null) {
                serial = config.getSerial();
            }
            // Empty nodes whose serial is "def" or "filter" show their description in place of the
            // list; a node with children or another serial shows the list. A null config leaves
            // serial null, which takes the list branch.
            if (pageItem.getChildCount() == 0 && (TextUtils.equals(serial, "def") || TextUtils.equals(serial, "filter"))) {
                descView.setText(pageItem.getConfig().getResDesc());
                descView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            // The adapter and its scroll listener are created once per page; later calls only
            // rebind the page item.
            if (contentAdapter == null) {
                contentAdapter = new ResourceItemAdapter(pageItem, getImageLoader(), resourceType);
                listView.setAdapter(contentAdapter);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    }

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                        if (contentAdapter != null) {
                            contentAdapter.handleScrollState(absListView, i);
                        }
                    }
                });
            }
            contentAdapter.setResourceList(pageItem);
            // When the first format item is text, rows get a 1px divider, white in the
            // white-divider channel and black otherwise; image-first formats keep no divider.
            if (pageItem.getParam() != null){
                ArrayList<ResourceFormat.FormatItem> items = pageItem.getParam().items;
                if (items != null && items.size() > 0){
                    String type = items.get(0).getType();
                    if("T".equals(type)){
                        if(ChannelChecks.isWhiteDividerChannel()){
                            listView.setDivider(appContext.getResources().getDrawable(R.color.white));
                            listView.setDividerHeight(1);
                        }else {
                            listView.setDivider(appContext.getResources().getDrawable(R.color.black));
                            listView.setDividerHeight(1);
                        }
                    }
                }
            }

            // News codes are loaded before rows are rebuilt, so createItemView can set each row's
            // news icon from them.
            contentAdapter.loadNewsCodes();

            // Resolving the item type also sets the image width for image rows before any row is
            // created.
            setResourceType(contentAdapter.prepareItemType());

            this.dismissLoading();

            // Cached rows are dropped and the list is redrawn, so every row is rebuilt from the
            // current item, format and news state.
            contentAdapter.clearItemViews();
            contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    /**
     * Row views are cached per list position in itemViews rather than recycled through
     * convertView. That cache is how other methods reach a row's icon, title or news badge, and
     * clearItemViews forces a full rebuild.
     */
    class ResourceItemAdapter extends ResourceListAdapter implements ResizeableImageView.DragController {
        /**
         * Held weakly, so the recorded dragging image view is not kept alive after its row is
         * dropped.
         */
        private WeakReference<ResizeableImageView> imageViewRef;
        /**
         * Tree codes of the children that show a news icon, filled by loadNewsCodes.
         */
        private ArrayList<String> newsItemCodes = new ArrayList<String>();

        /**
         * Parts of one built row: the image resource key it waits for, the inflated row view, and
         * its image and text views when the format has them.
         */
        public class ItemHolder {
            String resourceKey;
            View itemView;
            ResizeableImageView iconView;
            TextView titleView;
        }
        private SparseArray<ItemHolder> itemViews = new SparseArray<ItemHolder>();

        public ResourceItemAdapter(TreeItem resourceList, ImageLoader imageCache, ResourceType resourceType) {
            super(resourceList, imageCache, resourceType);
            Logger.timeTraceInMain();
            // Replaces the page's inflater with one from the host activity; createItemView and
            // DrawerAdapter use this inflater.
            FV_1000_ListView.this.inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Maps a format item's data to a field of the child's config: "resname" gives the name,
         * "resdesc" the description and "guide" the guide URL. Any other name or a load failure
         * yields null, which leaves the text view empty.
         */
        private String getItemField(String field, int position) {
            Logger.timeTraceInMain();
            String childCode = resourceList.getChildCode(position);
            String result = null;
            try {
                TreeItem item = TreeItem.getOrLoad(childCode);
                if(field.equals("resname")) {
                    result = item.getConfig().getResName();
                } else if(field.equals("resdesc")) {
                    result = item.getConfig().getResDesc();
                } else if(field.equals("guide")) {
                    result = item.getConfig().getGuideUrl();
                }
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            Logger.timeTraceInMain();
            return result;
        }

        /**
         * Walks parent links upward until the parent is the root name: C under B under A under
         * root gives [B, A]. A load failure at any level ends the walk there and keeps the codes
         * collected above it.
         */
        private ArrayList<String> collectParentCodes(String code) {
            Logger.timeTraceInMain(code);
            ArrayList<String> result = new ArrayList<String>();
            TreeItem item;
            try {
                item = TreeItem.getOrLoad(code);
                if(!TextUtils.equals(item.getParentCode(), ResourceBase.getRootName())) {
                    result.add(item.getParentCode());
                    result.addAll(collectParentCodes(item.getParentCode()));
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
            Logger.timeTraceInMain(code);
            return result;
        }

        /**
         * Finds the first cached row whose list position maps to the given code and sets its news
         * icon; rows not in the cache are left alone and get their state when they are built.
         */
        private void setNewsIconVisible(String code, boolean visible) {
            Logger.timeTraceInMain();
            int nCount = itemViews.size();
            for (int i = 0; i < nCount; i++) {
                ItemHolder vh = itemViews.valueAt(i);
                View vItem = vh.itemView;
                if (vItem == null) {
                    continue;
                }
                // 列表位置取自键而非下标
                if(resourceList != null && TextUtils.equals(resourceList.getChildCode(itemViews.keyAt(i)), code)) {
                    View v = vItem.findViewById(R.id.news_icon);
                    Logger.timeTraceInMain(code, i + "", visible ? "show" : "hide");
                    if(v != null) {
                        v.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    break;
                }

            }

            Logger.timeTraceInMain();
        }

        /**
         * 弹出温馨提示框
         * @param engine
         * @param title  标题信息
         */
        private void showNoticeDialog(final NaviEngine engine, String title){
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity).setTitle(appContext.getString(R.string.alert_title));
            String messageFirst = appContext.getString(R.string.notice_first);
            String messageSecond = appContext.getString(R.string.notice_second);
            String messageThird =appContext.getString(R.string.notice_third);
            String messageFourth =appContext.getString(R.string.notice_fourth);
            DialogFactory.MessageOptions messageOptions = new DialogFactory.MessageOptions();
            messageOptions.title = appContext.getString(R.string.alert_title);
            // The message interleaves the item's title three times among four fixed strings, and
            // the confirm button runs the pending navigation.
            messageOptions.message = messageFirst + title + messageSecond + title + messageThird + title + messageFourth;
            messageOptions.negativeText = appContext.getString(R.string.confirm);
            messageOptions.negativeCallback = new Runnable() {
                @Override
                public void run() {
                    engine.doAction();
                }
            };
            DialogFactory.createMessageDialog(parentActivity, messageOptions);

        }

        /**
         * True when the child at this position has a non-empty fc code; a load failure gives
         * false.
         */
        private boolean hasDescription(int position) {
            boolean result = false;
            Logger.timeTraceInMain();
            String childCode = resourceList.getChildCode(position);
            try {
                if(!TextUtils.isEmpty(TreeItem.getOrLoad(childCode).getFc())) {
                    result = true;
                }
                return result;
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            Logger.timeTraceInMain();
            return result;
        }

        private void hideAllNewsIcons() {
            Logger.timeTraceInMain();
            for(String code : newsItemCodes) {
                setNewsIconVisible(code, false);
            }
            Logger.timeTraceInMain();
        }

        /**
         * Registers flags for every ancestor of the first news item, then shows or hides each news
         * row's icon by that row's own flag.
         */
        private void refreshNewsIcons() {
            Logger.timeTraceInMain();
            if(newsItemCodes.size() > 0) {
                ArrayList<String> parentCodes = collectParentCodes(newsItemCodes.get(0));
                for (String parentCode : parentCodes) {
                    MessageFlagCache.registerFlag(parentCode);
                }
            }
            for(String code : newsItemCodes) {
                boolean flagged = MessageFlagCache.isFlagged(code);
                setNewsIconVisible(code, flagged);
            }
            Logger.timeTraceInMain();
        }

        /**
         * Splits the screen width evenly across the format items, so 1080px with three items gives
         * 360px; with no items the full width is returned.
         */
        private int computeItemHeight() {
            Logger.timeTraceInMain();
            ArrayList<ResourceFormat.FormatItem> items = null;
            ResourceFormat format = resourceList.getParam();
            if (format != null) {
                items = format.items;
            }
            Logger.timeTraceInMain();
            if ((items == null) || (items.size() == 0)) {
                return FV_1000_ListView.this.screenWidth;
            }
            Logger.timeTraceInMain();
            return FV_1000_ListView.this.screenWidth / items.size();
        }

        /**
         * Builds one row by adding a view per format item to the container: a TextView for "T" and
         * a ResizeableImageView for "I". Returns null when the list has no format items or an item
         * lacks a type or data.
         */
        public View createItemView(LayoutInflater inflater, final int position, ResourcePageBase host, ViewGroup parent) {
            Logger.timeTraceInMain();
            ArrayList<ResourceFormat.FormatItem> items = null;
            ResourceFormat format = null;
            if (resourceList != null) {
                format = resourceList.getParam();
            }
            if (format != null) {
                items = format.items;
            }
            Logger.timeTraceInMain();
            if (items == null) {
                return null;
            }
            Logger.timeTraceInMain();
            ItemHolder holder = new ItemHolder();

            holder.itemView = inflater.inflate(R.layout.component_item_cmmn_1000_layout, parent, false);
            Logger.timeTraceInMain();

            boolean hasTitle = false;
            LinearLayout container = (LinearLayout) holder.itemView.findViewById(R.id.container);
            Logger.timeTraceInMain();
            // The holder is cached before its parts are filled, so the text and image views added
            // below can be reached through itemViews by position.
            itemViews.put(position, holder);

            for (int i = 0; i < items.size(); i++) {
                Logger.timeTraceInMain();
                ResourceFormat.FormatItem item = items.get(i);
                String type = item.getType();
                String data = item.getData();
                if ((type == null) || (data == null)) {
                    return null;
                }
                boolean bIsText = type.equals("T");
                if (bIsText) {
                    Logger.timeTraceInMain();
                    // Text parts lean to the start edge and use 20sp text with 20px padding on
                    // each side.
                    container.setGravity(Gravity.START);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView title = new TextView(appContext);
                    title.setText(getItemField(data, position));
                    String colorText = item.getColor();
                    if (colorText != null) {
                        // The item color is given in Color.parseColor form, such as "#FF0000";
                        // without one the text is black.
                        title.setTextColor(Color.parseColor(colorText));
                    }else {
                        title.setTextColor(appContext.getResources().getColor(R.color.black));
                    }
                    title.setTextSize(20);
                    title.setPadding(20, 20, 20, 20);
                    title.setGravity(Gravity.CENTER_VERTICAL);
                    container.addView(title, lp);
                    hasTitle = true;
                    holder.titleView = title;

                    Logger.timeTraceInMain();
                    // A title click resolves the child again at click time, marks it read, and
                    // then picks a route by channel and fc code.
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.timeTraceInMain();

                            String childCode = resourceList.getChildCode(position);
                            try {
                                TreeItem item = TreeItem.getOrLoad(childCode);
                                NaviEngine engine = new NaviEngine(resourceList, item, hostActivity);
                                contentAdapter.markItemRead(position);
                                // Outside cart channels, FC_X009 in the jump-back channel goes
                                // back first and then runs its action, FC_PROMOTION_ARTICLE in the
                                // web-grabber channel opens for request 7, and anything else runs
                                // plainly.
                                if(!ChannelChecks.isCartChannel() && !ChannelChecks.isCartStoreChannel() && !ChannelChecks.isCartStatChannel()) {
                                    if(ChannelChecks.isJumpBackChannel() && "FC_X009".equals(item.getFc())) {
                                        NaviEngine.doJumpBack(hostActivity);
                                        engine.doAction();
                                    } else if(ChannelChecks.isWebGraberChannel() && "FC_PROMOTION_ARTICLE".equals(item.getFc())) {
                                        engine.doActionForResult(REQUEST_CODE_FOR_WEB_GRABER);
                                    } else {
                                        engine.doAction();
                                    }
                                } else {
                                    // In cart channels, an FC_3400 item returns result 6 to the
                                    // opener and jumps back, and runs its action too only in the
                                    // cart-stat channel. Any other item opens for request 5, so a
                                    // result of 6 raises cartCount.
                                    if("FC_3400".equals(item.getFc())) {
                                        hostActivity.setResult(RESULT_CODE_FOR_SHOPPING_CART);
                                        NaviEngine.doJumpBack(hostActivity);
                                        if(ChannelChecks.isCartStatChannel()) {
                                            WinStatUtils.addEventById(hostActivity, resourceList.getFc());
                                            engine.doAction();
                                        }
                                    } else {
                                        engine.doActionForResult(REQUEST_CODE_FOR_SHOPPING_CART);
                                    }
                                }
                            } catch (ContentDao.DaoException e) {
                                Logger.timeTraceError(e);
                            } catch (JSONException e) {
                                Logger.timeTraceError(e);
                            }

                            Logger.timeTraceInMain();
                        }
                    });
                }

                boolean bIsImage = type.equals("I");
                if (bIsImage) {
                    Logger.timeTraceInMain();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    ResizeableImageView imageView = new ResizeableImageView(appContext);
                    // Debug builds add a progress display, and set a drag controller only for
                    // children that have an fc code.
                    if (AppConfig.isDebug()) {
                        imageView.setDragController(hasDescription(position) ? this : null);
                        imageView.enableProgress();
                    }
                    // enableDelay pairs with checkDelay in the click handler, which must pass
                    // before a click is acted on.
                    imageView.enableDelay();

                    Logger.timeTraceInMain();

                    // The view's tag holds the child's tree code.
                    imageView.setTag(resourceList.getChildCode(position));

                    Logger.timeTraceInMain();

                    // Starts the image load through the page and keeps the returned key, which
                    // applyLoadedImage compares by file name when the bitmap arrives.
                    holder.resourceKey = host.loadPageImage(position);

                    holder.iconView = imageView;
                    // Cleared so the row shows no image until applyLoadedImage sets one.
                    holder.iconView.setImageDrawable(null);
                    container.addView(imageView, lp);

                    Logger.timeTraceInMain();
                    Logger.timeTraceInMain(position + "");
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click that passes the delay check first releases any drag on this
                            // view, then follows the same routes as a title click, plus the notice
                            // case.
                            if(((ResizeableImageView)v).checkDelay()) {
                                ((ResizeableImageView)v).releaseDrag();
                                Logger.timeTraceInMain();

                                String childCode = resourceList.getChildCode(position);
                                try {
                                    TreeItem item = TreeItem.getOrLoad(childCode);
                                    NaviEngine engine = new NaviEngine(resourceList, item, hostActivity);
                                    contentAdapter.markItemRead(position);
                                    if(!ChannelChecks.isCartChannel() && !ChannelChecks.isCartStoreChannel() && !ChannelChecks.isCartStatChannel()) {
                                        if(ChannelChecks.isJumpBackChannel() && "FC_X009".equals(item.getFc())) {
                                            NaviEngine.doJumpBack(hostActivity);
                                            engine.doAction();
                                        } else if(ChannelChecks.isWebGraberChannel() && "FC_PROMOTION_ARTICLE".equals(item.getFc())) {
                                            engine.doActionForResult(REQUEST_CODE_FOR_WEB_GRABER);
                                        } else if(ChannelChecks.isNoticeChannel() && position <= 5 && appContext.getString(R.string.more_title).equals(resourceList.getConfig().getResName())){

                                            String nameTitle = TreeItem.getOrLoad(resourceList.getChildCode(position)).getConfig().getResName();
                                            showNoticeDialog(engine,nameTitle);

                                        } else {
                                            engine.doAction();
                                        }
                                    } else {
                                        if("FC_3400".equals(item.getFc())) {
                                            hostActivity.setResult(RESULT_CODE_FOR_SHOPPING_CART);
                                            NaviEngine.doJumpBack(hostActivity);
                                            if(ChannelChecks.isCartStatChannel()) {
                                                WinStatUtils.addEventById(hostActivity, resourceList.getFc());
                                                engine.doAction();
                                            }
                                        } else {
                                            engine.doActionForResult(REQUEST_CODE_FOR_SHOPPING_CART);
                                        }
                                    }
                                } catch (ContentDao.DaoException e) {
                                    Logger.timeTraceError(e);
                                } catch (JSONException e) {
                                    Logger.timeTraceError(e);
                                }

                                Logger.timeTraceInMain();
                            }
                        }
                    });
                }
            }
            // Only rows with a text part and a child code get their news icon set at build time,
            // from the cached flag.
            if (hasTitle && resourceList != null && resourceList.getChildCode(position) != null) {
                Logger.timeTraceInMain();
                String code = resourceList.getChildCode(position);
                if(newsItemCodes.contains(code)) {
                    boolean flagged = MessageFlagCache.isFlagged(code);
                    Logger.timeTraceInMain(code, position + "", flagged ? "show" : "hide");
                    View v = holder.itemView.findViewById(R.id.news_icon);
                    if(v != null) {
                        v.setVisibility(flagged ? View.VISIBLE : View.GONE);
                    }
                }
                Logger.timeTraceInMain();
            }

            return holder.itemView;
        }

        @Override
        public synchronized ResizeableImageView getDragging() {
            if(imageViewRef == null) {
                return null;
            } else {
                return imageViewRef.get();
            }
        }

        /**
         * Rows are matched to the delivered bitmap by the file name FileUtil extracts from each
         * key, not by the position passed in.
         */
        public void applyLoadedImage(final int position, final String gotResourceKey, final Bitmap bitmap) {
            UtilsThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int count = itemViews.size();

                    for (int i = 0; i < count; i++) {
                        int currentIndex = itemViews.keyAt(i);
                        Logger.timeTraceInMain(currentIndex + "");
                        ItemHolder holder = itemViews.valueAt(i);

                        String fName1 = FileUtil.getFileName(holder.resourceKey);
                        Logger.timeTraceInMain(fName1);
                        String fName2 = FileUtil.getFileName(gotResourceKey);
                        Logger.timeTraceInMain(fName2);
                        if (!TextUtils.equals(fName1, fName2)) {
                            continue;
                        }

                        Logger.timeTraceInMain(currentIndex + "");
                        // On a match with a non-empty name and a bitmap, the image is set, the
                        // row's news icon is refreshed, and the search stops at this first match.
                        if (!TextUtils.isEmpty(fName1)) {
                            Logger.timeTraceInMain(currentIndex + "");
                            if (bitmap != null) {
                                Logger.timeTraceInMain(currentIndex + "");

                                if (AppConfig.isDebug()) {
                                    if (currentIndex % 2 == 0) {
                                        holder.iconView.setImageBitmap(bitmap);
                                    }
                                } else {
                                    holder.iconView.setImageBitmap(bitmap);
                                }

                                Logger.timeTraceInMain(currentIndex + "");

                                if(resourceList != null && resourceList.getChildCode(currentIndex) != null) {
                                    Logger.timeTraceInMain();
                                    String code = resourceList.getChildCode(currentIndex);
                                    if(newsItemCodes.contains(code)) {
                                        boolean flagged = MessageFlagCache.isFlagged(code);
                                        Logger.timeTraceInMain(code, currentIndex + "", flagged ? "show" : "hide");
                                        View v = holder.itemView.findViewById(R.id.news_icon);
                                        if(v != null) {
                                            v.setVisibility(flagged ? View.VISIBLE : View.GONE);
                                        }
                                    }
                                    Logger.timeTraceInMain();
                                }

                                return;
                            }
                        }

                        // 图片加载失败或无文件名时清空图片
                        holder.iconView.setImageDrawable(null);
                    }
                }
            });
        }

        /**
         * A touch scroll releases any drag on the image view recorded by setDragging.
         */
        public void handleScrollState(AbsListView absListView, int i) {
            // Other scroll states do nothing.
            switch(i) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
                    if(imageViewRef != null) {
                        ResizeableImageView view = imageViewRef.get();
                        if(view != null) {
                            view.releaseDrag();
                        }
                    }
                    break;
            }
        }

        @Override
        public void setResourceList(TreeItem resourceList) {
            // Only the field is replaced; callers redraw through clearItemViews and
            // notifyDataSetChanged.
            this.resourceList = resourceList;
        }

        @Override
        public synchronized void setDragging(ResizeableImageView imageView) {
            // The previous reference is cleared before the new view is wrapped.
            if(imageViewRef != null) {
                imageViewRef.clear();
            }
            imageViewRef = new WeakReference<ResizeableImageView>(imageView);
        }

        public void clearItemViews() {
            itemViews.clear();
            if(imageViewRef != null) {
                imageViewRef.clear();
            }
        }

        public void refreshNewsState() {
            // Redraw news icon and progress bar
            for(String code : newsItemCodes) {
                setNewsIconVisible(code, MessageFlagCache.isFlagged(code));
            }

            // Redraw progress bars customized in content view
            int start = listView.getFirstVisiblePosition();
            int end = listView.getLastVisiblePosition();
            // Both ends are inclusive; positions without a cached row or image view are skipped.
            for(int i = start; i <= end; i++) {
                ItemHolder holder = itemViews.get(i);
                if(holder != null && holder.iconView != null) {
                    holder.iconView.updateProgress();
                }
            }
        }

        /**
         * Called on row clicks: the code goes to MessageFlagCache.markUnread and its row's news
         * icon is hidden.
         */
        public void markItemRead(int position) {
            Logger.timeTraceInMain();
            if(resourceList != null && resourceList.getChildCode(position) != null) {
                MessageFlagCache.markUnread(resourceList.getChildCode(position));
                setNewsIconVisible(resourceList.getChildCode(position), false);
            }
            Logger.timeTraceInMain();
        }

        public void loadNewsCodes() {
            // Rebuilt from scratch on each call, so children no longer in the list stop showing
            // icons.
            newsItemCodes.clear();

            // 找出需要显示新消息标记的节点
            TreeItem item;
            int count = resourceList.getChildCount();
            for(int i = 0; i < count; i++) {
                String childCode = resourceList.getChildCode(i);
                // A child that fails to load is logged and skipped, and the rest still load.
                try {
                    item = TreeItem.getOrLoad(childCode);
                    if(item != null) {
                        if(item.containsFc1120()) {
                            MessageFlagCache.registerFlag(item.getTreeCode());
                            newsItemCodes.add(item.getTreeCode());
                        }
                    }
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }

        public ResourceType prepareItemType() {
            ResourceType type = resolveItemType();

            // Set type if known && update list view config
            if (type != ResourceType.notype) {
                setConfig(type);
                // Each image gets the screen width divided by the number of format items.
                FV_1000_ListView.this.setImageWidth(computeItemHeight());
            }
            return type;
        }

        /**
         * Scans format items in order and returns on the first image item whose data is "resurl"
         * (res) or "ressuburl" (ressub). No items gives res, and items without such an image give
         * notype.
         */
        public ResourceType resolveItemType() {
            Logger.timeTraceInMain();
            ArrayList<ResourceFormat.FormatItem> items = null;
            ResourceFormat format = resourceList.getParam();
            if (format != null) {
                items = format.items;
            }
            Logger.timeTraceInMain();
            if ((items == null) || (items.size() == 0)) {
                Logger.timeTraceInMain();
                return ResourceType.res;
            }

            for (int i = 0; i < items.size(); i++) {
                ResourceFormat.FormatItem item = items.get(i);
                String type = item.getType();
                String data = item.getData();
                boolean bIsImage = type.equals("I");
                if (bIsImage) {
                    if (data.equals("resurl")) {
                        return ResourceType.res;
                    } else if (data.equals("ressuburl")) {
                        return ResourceType.ressub;
                    }
                }
            }
            Logger.timeTraceInMain();
            return ResourceType.notype;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.timeTraceInMain(position + "");
            // convertView is ignored: a cached row for this position is returned as is after its
            // progress is refreshed; otherwise a new row is built and cached.
            ItemHolder holder = itemViews.get(position);
            if (holder == null
                    || holder.itemView == null) {
                Logger.timeTraceInMain(position + "");
                convertView = createItemView(FV_1000_ListView.this.inflater, position, FV_1000_ListView.this, parent);
            } else {
                if (holder.iconView != null) {
                    holder.iconView.updateProgress();
                }
                convertView = holder.itemView;
            }
            return convertView;
        }
    }

    /**
     * Lists tree codes for the drawer; ListView puts the header in front, so adapter row 0 appears
     * at list position 1.
     */
    class DrawerAdapter extends BaseAdapter {
        private List<String> items;
        public DrawerAdapter() {
            Logger.timeTraceInMain();
            items = new ArrayList<String>();
        }
        public String getItemAt(int position) {
            return items.get(position);
        }
        /**
         * Copies the given list into its own, so later changes to the caller's list do not reach
         * the drawer; null gives an empty drawer.
         */
        public void setItems(List<String> items) {
            Logger.timeTraceInMain();
            this.items.clear();
            if(items != null) {
                this.items.addAll(items);
            }
            this.notifyDataSetChanged();
            Logger.timeTraceInMain();
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.timeTraceInMain();
            if(convertView == null) {
                convertView = FV_1000_ListView.this.inflater.inflate(R.layout.wincrm_item_tab_draw_layout, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.draw_menu_txt);
            ImageView icon = (ImageView)convertView.findViewById(R.id.draw_menu_icon);
            icon.setVisibility(View.VISIBLE);
            try {
                TreeItem item = TreeItem.getOrLoad(getItemAt(position));
                // extraCode is assigned the entry's name, which is then shown.
                extraCode = item.getConfig().getResName();
                title.setText(extraCode);
                // The split drops the backslash and the one character after it, so a name
                // "City\nList" with a literal backslash-n shows "City" above "List".
                int index = extraCode.indexOf('\\');
                // 反斜杠处换行显示
                if(index >= 0) {
                    title.setText(extraCode.substring(0, index) + "\n" + extraCode.substring(index + 2, extraCode.length()));
                }
                View vContent = convertView.findViewById(R.id.item);
                // The last entry gets 120px of top padding, and every other entry gets 30px.
                if (position == getCount() - 1) {
                    vContent.setPadding(0, 120, 0, 0);
                } else {
                    vContent.setPadding(0, 30, 0, 0);
                }
                // The icon comes from the loader's cache by the action's normal icon; with no
                // loader the icon is cleared.
                icon.setImageBitmap(imageCache != null ? imageCache.getBitmap(item.getAction().getNormalIcon()) : null);
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            return convertView;
        }
    }
}
