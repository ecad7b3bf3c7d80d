/*
 * Shows a resource page's children in two parts. The first pageCount children become pages of a
 * ViewPager that sits in the ListView header and turns on a timer, and every later child becomes a
 * list row. onCreate inflates the layout and a header with a zero-height pager. onViewReady then
 * reads pageCount and the scroll delay from the page config, builds the page views and the list
 * adapter, and starts scrolling. Row positions map to child indexes by adding pageCount, and also
 * subtracting one for the header where a ListView position is used; image loads refresh both
 * parts, and onPause stops the timer.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * 顶部为自动轮播的ViewPager（前pageCount个item），其余item显示在列表中
 */
public class FV_1003_ListView extends ResourcePageBase {

    private final String TAG = FV_1003_ListView.class.getSimpleName();
    private ViewPager topViewPager;
    private CirclePageIndicator pageIndicator;
    private List<View> pageViews;
    private View contentView;
    /**
     * Number of leading children shown in the pager; 0 until onViewReady sets it, and never above
     * the child count after that.
     */
    protected int pageCount;
    /**
     * Current pager height in pixels; 0 means no page image has sized the pager yet.
     */
    private int pagerHeight = 0;
    private ItemAdapter listAdapter;
    /**
     * Milliseconds between automatic page turns; while it is 0, startAutoScroll and stopAutoScroll
     * do nothing.
     */
    private long autoScrollDelay;
    protected ListView listView;
    /**
     * Built in onViewReady; creates and binds the item views for both the pager and the list, and
     * supplies resType.
     */
    protected ResItemViewBuilder itemHelper;
    protected ResourceType resType;

    // item点击事件监听器
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // For example, with pageCount 3, ListView position 1 (the first row under the header)
        // opens child 3.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // 减去ListView的1个Header，并跳过显示在顶部ViewPager中的pageCount个item
            navigateToItem(position - 1 + pageCount);
        }
    };

    /**
     * Takes a child index, not a list position, so callers apply any offset first. The child's
     * TreeItem is fetched by its code and NaviEngine runs its action; a DaoException or
     * JSONException is logged and nothing opens.
     */
    protected void navigateToItem(int position) {
        try {
            TreeItem item = TreeItem.getOrLoad(pageItem
                    .getChildCode(position));
            NaviEngine ne = new NaviEngine(pageItem, item, hostActivity);
            ne.doAction();
        } catch (DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }

    // 页面item的点击对象
    class PageClickListener implements View.OnClickListener {
        /**
         * Child index of the page, which equals its pager position because page i is built from
         * child i.
         */
        private int position = 0;

        public PageClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            navigateToItem(position);
        }

    }

    /**
     * Serves the prebuilt views in pageViews, adding a view to the pager when it is instantiated
     * and removing it when it is destroyed; each view object is also the key the pager tracks,
     * hence the identity check in isViewFromObject.
     */
    class PageAdapter extends PagerAdapter {

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager maskerTopPager = (ViewPager) container;
            maskerTopPager.addView(pageViews.get(position));

            return pageViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager maskerTopPager = (ViewPager) container;
            maskerTopPager.removeView(pageViews.get(position));

        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No pager state is saved, and none is restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    /**
     * Writes the height into the pager's layout params and remembers it in pagerHeight; a height
     * of 0 keeps the header collapsed until a page image arrives.
     */
    private void setPagerHeight(int height) {
        ViewGroup.LayoutParams lp = topViewPager.getLayoutParams();
        lp.height = height;
        topViewPager.setLayoutParams(lp);

        pagerHeight = height;
    }

    /**
     * Advances one page and wraps from the last page to the first; with pageCount 3 the order is
     * 0, 1, 2, 0.
     */
    private Runnable autoScrollTask =  new Runnable() {

        @Override
        public void run() {
            int currentPage = topViewPager.getCurrentItem();
            int nextPage;
            if (currentPage == pageCount - 1) {
                nextPage = 0;
            } else {
                nextPage = currentPage + 1;
            }

            topViewPager.setCurrentItem(nextPage, true);
            // The task reschedules itself, so scrolling continues until stopAutoScroll removes it.
            startAutoScroll();
        }
    };

    /**
     * Removing the task before posting it leaves at most one pending turn, so repeated calls
     * restart the countdown instead of stacking turns.
     */
    private void startAutoScroll() {
        if (autoScrollDelay > 0) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, autoScrollDelay);
        }
    }

    /**
     * Does nothing when no delay was configured, the same condition startAutoScroll uses.
     */
    private void stopAutoScroll() {
        if (autoScrollDelay > 0) {
            handler.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);

        contentView = inflater.inflate(
                R.layout.wincrm_acvt_cmmn_fv_1003_list_layout, null);
        View topViewPagerAdapter = inflater.inflate(
                R.layout.wincrm_wgt_cmmn_top_viewpager, null);

        titleBar = (TitleBarView) contentView.findViewById(R.id.title_bar);
        listView = (ListView) contentView.findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        // The pager header takes ListView position 0, which is why ListView positions are shifted
        // by one elsewhere in this class.
        listView.addHeaderView(topViewPagerAdapter);

        topViewPager = (ViewPager) topViewPagerAdapter
                .findViewById(R.id.wgt_cmmn_top_vp);
        // Starts collapsed; onBitmapLoaded sets the real height from the first page image that
        // loads.
        setPagerHeight(0);

        pageIndicator = (CirclePageIndicator) topViewPagerAdapter
                .findViewById(R.id.wgt_cmmn_top_indicator);
        pageIndicator.setBottomViewVisiable(true);

        if (ChannelChecks.isStudentUnion()) {
            pageIndicator.setIndicatorColor(hostActivity.getResources()
                    .getColor(R.color.indicator_color));
            pageIndicator.setSelectedColor(hostActivity.getResources()
                    .getColor(R.color.indicator_selector_color));
            pageIndicator.setSelectedType(1);
            pageIndicator.resetRadius();
        }
    }

    /**
     * Nothing to do here; image completions are handled in onBitmapLoaded.
     */
    @Override
    public void onLoadFinished() {
    }

    @Override
    protected void onBitmapLoaded(int index, String url, Bitmap bitmap) {
        // Redrawing makes getView call loadItemImage again, so rows pick up any image that has now
        // loaded.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        // In this class pageCount is set only in onViewReady, so before then this loop does not
        // run and the unset pageViews is never read. Each page re-reads its own image rather than
        // using the bitmap passed in, so one call updates every page.
        for (int i = 0; i < pageCount; i++) {
            ViewGroup pageView = (ViewGroup) pageViews.get(i);
            ImageView iv = (ImageView) pageView.findViewWithTag(pageItem
                    .getChildCode(i));
            Bitmap pageBitmap = loadItemImage(i);
            if (pageBitmap != null) {
                iv.setImageBitmap(pageBitmap);
                // Only the first non-null page image sets the height; a first image 300 pixels
                // tall fixes the pager at 300, and later images leave it there.
                if (pagerHeight <= 0) {
                    setPagerHeight(pageBitmap.getHeight());
                }
            }

        }
    }

    /**
     * Maps a ListView position to a child the same way the click listener does, minus one for the
     * header and plus pageCount; returns null if the lookup throws.
     */
    @Override
    protected TreeItem getChildItem(int position) {
        try {
            return TreeItem.getOrLoad(pageItem.getChildCode(position - 1
                    + pageCount));
        } catch (DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        return null;
    }

    /**
     * 加载指定索引位置的item的图片资源。
     */
    public Bitmap loadItemImage(int pos) {

        // Returns null when the child lookup throws. Otherwise it returns whatever the image
        // loader's getBitmap gives for the URL built from resType, and onBitmapLoaded skips a null
        // result.
        try {
            TreeItem psoItem = TreeItem.getOrLoad(pageItem.getChildCode(pos));
            String reqUrl = getImageLoader().getResourceUrl(psoItem, resType);
            Bitmap bMap = getImageLoader().getBitmap(reqUrl);

            return bMap;
        } catch (DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }

        return null;
    }

    @Override
    protected AdapterView<?> getListView() {
        return listView;
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    protected void onViewReady() {
        dismissLoading();

        try {
            // The config spec holds the page count as text: "3" gives 3, while a value that does
            // not parse logs a warning and gives 0, which leaves every child in the list.
            pageCount = Integer.parseInt(pageItem.getConfig().getSpec());
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
            pageCount = 0;
        }

        // Clamped so page indexes stay within the children: a spec of 5 with 3 children gives 3.
        if (pageCount > pageItem.getChildCount()) {
            pageCount = pageItem.getChildCount();
        }

        itemHelper = new ResItemViewBuilder(pageItem,
                ScreenUtils.getScreenWidth(hostActivity));
        // resType is read by loadItemImage, which both the page loop below and the list adapter
        // call, so it is set first.
        resType = itemHelper.getResourceType();
        setResourceType(resType);
        reloadImages();

        listAdapter = new ItemAdapter(pageItem, getImageLoader(), resType);
        listView.setAdapter(listAdapter);

        pageViews = new ArrayList<>();

        // Page views are built with the fixed code "FV_5000", while list rows use fvCode; each
        // page opens its own child index when clicked.
        for (int i = 0; i < pageCount; i++) {
            View createItemView = itemHelper.createItemView(hostActivity,
                    "FV_5000", inflater, i, loadItemImage(i));
            createItemView.setOnClickListener(new PageClickListener(i));
            pageViews.add(createItemView);
        }

        // The pager gets its adapter before the indicator is bound to it.
        PageAdapter adapter = new PageAdapter();
        topViewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        pageIndicator.redraw();
        pageIndicator.setViewPager(topViewPager);

        if (pageItem != null) {
            // The config price is the delay in seconds, so 2.5 gives 2500 ms. With fewer than two
            // pages, or a delay of 0 or less, autoScrollDelay is not assigned here.
            float delay = pageItem.getConfig().getPrice();
            if (delay > 0 && pageCount > 1) {
                autoScrollDelay = (long) (delay * 1000);
            }
        }

        // startAutoScroll is private and is called only here and from the scroll task, so scrolling
        // resumes only after onViewReady.
        startAutoScroll();
    }

    /**
     * Lists only the children after the pager's, translating each row position by pageCount.
     */
    class ItemAdapter extends ResourceListAdapter {

        public ItemAdapter(TreeItem item, ImageLoader imgLoader,
                ResourceType resType) {
            super(item, imgLoader, resType);

        }

        /*
         * 只获取pageCount后的item
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // For example, 10 children with pageCount 3 gives 7 rows; a negative difference is
            // reported as 0.
            int count = resourceList.getChildCount() - pageCount;
            return count < 0 ? 0 : count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // position的位置要跳过pageCount个Item
                convertView = itemHelper.createItemView(hostActivity,
                        fvCode, inflater, position + pageCount,
                        loadItemImage(position + pageCount));
            } else {
                // Recycled rows are rebound in place to the shifted child index and its current
                // image.
                itemHelper.bindItemView(convertView, this, position + pageCount,
                        loadItemImage(position + pageCount));
            }
            return convertView;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
        // itemHelper is null until onViewReady has run, hence the check.
        if (itemHelper != null) {
            itemHelper.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
