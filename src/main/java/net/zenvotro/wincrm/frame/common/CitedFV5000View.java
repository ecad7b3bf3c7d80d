/*
 * Shows the cited resource's images as pages of a ViewPager with a circle indicator and optional
 * timed auto-advance. onCreate inflates or reuses the pager root, wires the adapter and indicator,
 * and creates the main-thread handler. onLoaded, on the UI thread, refreshes the adapter, restores
 * the saved page and reads the auto-scroll interval. onImageLoaded grows the pager height to the
 * tallest bitmap seen so far. Auto-scroll is a posted AutoScrollTask that advances one page; every
 * page change reposts it, so it loops until lifecycle callbacks remove it.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.wincrm.R;

/**
 * 
 * 
 * 摘要：FV5000组件布局页面
 * 
 * 详细：FV5000组件布局页面，图片翻页并自动轮播
 * 
 */
public class CitedFV5000View extends CitedImageBaseView {

    /**
     * Root of the pager layout, either inflated in onCreate or supplied through onEvent; it is the
     * content view.
     */
    private View pagerRoot;
    private ViewPager viewPager;
    private PagerImageAdapter pagerAdapter;
    private CirclePageIndicator indicator;
    private Runnable autoScrollTask;
    private Handler handler;
    private int currentPage;
    /**
     * Auto-scroll delay; it stays 0, meaning disabled, until onLoaded finds a positive interval in
     * the resource config.
     */
    private long intervalMillis;
    /**
     * Height last applied by updateHeight; -1 lets the first call from onCreate, with height 0, go
     * through.
     */
    private int lastHeight = -1;
    /**
     * Set when the root view comes from onEvent; such a view keeps its own height.
     */
    private boolean externalView = false;

    /**
     * Holds the view weakly so a pending handler post does not keep a discarded view alive; once
     * the view is collected the task does nothing.
     */
    static class AutoScrollTask implements Runnable {

        private WeakReference<CitedFV5000View> viewRef;

        public AutoScrollTask(CitedFV5000View view) {
            viewRef = new WeakReference<CitedFV5000View>(view);
        }

        @Override
        public void run() {
            CitedFV5000View view = viewRef.get();
            if (view != null) {
                int curIndex = view.viewPager.getCurrentItem();
                int itemCount = view.pagerAdapter.getCount();
                // Wraps after the last page: with 3 pages, index 2 goes to 0, and any other index
                // goes to index + 1.
                int nextIndex = curIndex == (itemCount - 1) ? 0 : curIndex + 1;
                view.viewPager.setCurrentItem(nextIndex, true);
            }
        }
    }

    /**
     * Removing before posting keeps at most one pending task, so repeated calls restart the
     * countdown instead of stacking posts. With intervalMillis at 0 nothing is posted.
     */
    private void scheduleAutoScroll() {
        if (intervalMillis > 0) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, intervalMillis);
        }
    }

    /**
     * Height only grows: after 300, a later 200 is ignored, so pages of different heights do not
     * make the pager jump. Both the pager's parent and the root get the new height.
     */
    private void updateHeight(int height) {
        if (externalView
                || height <= lastHeight) {
            return;
        }

        ViewParent viewParent = viewPager.getParent();
        if (viewParent != null) {
            View parent = (View) viewParent;
            ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
            if (parentParams == null) {
                parentParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                parentParams.height = height;
            }

            parent.setLayoutParams(parentParams);
        }

        lastHeight = height;

        ViewGroup.LayoutParams pagerParams = pagerRoot.getLayoutParams();
        if (pagerParams == null) {
            pagerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            pagerParams.height = height;
        }

        pagerRoot.setLayoutParams(pagerParams);
    }

    private void stopAutoScroll() {
        if (intervalMillis > 0) {
            handler.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        imageLoader.clear();
    }

    @Override
    public void onImageLoaded(int code, final String url, final Bitmap bitmap) {
        super.onImageLoaded(code, url, bitmap);
        if (bitmap != null) {
            // Each bitmap may raise the pager height, and the adapter is notified so the pager
            // lays out its pages again.
            updateHeight(bitmap.getHeight());
            pagerAdapter.notifyDataSetChanged();
            String begin = ApkInfoUtils.toKey(url);
            for (ResizeableImageView imgView : imageViews) {
                if (ApkInfoUtils.toKey(imgView.getTag().toString()).equals(begin)) {
                    imgView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onLoaded(final int resultCode, TreeItem resource) {
        super.onLoaded(resultCode, resource);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (imageViews != null) {
                    if (imageViews.size() > 1) {
                        // The indicator, hidden in onCreate, is shown only when there is more than
                        // one image.
                        indicator.setVisibility(View.VISIBLE);
                    }
                }

                pagerAdapter.notifyDataSetChanged();
                // Restores the page index read from "page_index" in onCreate; it is 0 when that
                // key is absent.
                viewPager.setCurrentItem(currentPage);
                // Height 1 only takes effect while nothing taller has been applied, that is,
                // before any bitmap has arrived.
                updateHeight(1);

                // Set schedule task if necessary.
                if (CitedFV5000View.this.resource != null) {
                    // The config value is read as seconds, so 2.5 gives 2500 ms. A zero or
                    // negative value leaves the previous interval untouched.
                    float interval = CitedFV5000View.this.resource.getConfig().getPrice();
                    if (interval > 0) {
                        intervalMillis = (long) (interval * 1000);
                    }
                }

                scheduleAutoScroll();
            }
        });
    }

    @Override
    public void onCreate(Activity activity, Bundle savedState) {
        super.onCreate(activity, savedState);
        // The handler is created only at the end of onCreate. Nothing can post this task earlier,
        // because intervalMillis stays 0 until onLoaded.
        autoScrollTask = new AutoScrollTask(this);
        // savedState must be non-null, since it is queried directly here and in the base onCreate.
        if (savedState.containsKey("page_index")) {
            currentPage = savedState.getInt("page_index", 0);
        }

        // A root passed in through onEvent before onCreate is used as it is, instead of inflating
        // the layout.
        if (pagerRoot == null) {
            pagerRoot = inflater.inflate(R.layout.wincrm_wgt_cmmn_top_viewpager,
                    null);
        }

        viewPager = (ViewPager) pagerRoot.findViewById(R.id.wgt_cmmn_top_vp);
        pagerAdapter = new PagerImageAdapter();
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        indicator = (CirclePageIndicator) pagerRoot.findViewById(R.id.wgt_cmmn_top_indicator);

        indicator.setIndicatorColor(this.activity.getResources().getColor(R.color.indicator_color));
        indicator.setSelectedColor(this.activity.getResources().getColor(R.color.indicator_selector_color));
        // Use another indicator style in some channels.
        if (ChannelChecks.isVaccineChannel()
                || ChannelChecks.isVaccineChangshaChannel()
                || ChannelChecks.isC4()
                || ChannelChecks.isStudentUnion()
                || ChannelChecks.isXpChannel()
                || ChannelChecks.isConsumerChannel()) {
            indicator.setSelectedType(1);
            indicator.resetRadius();
        }
        indicator.setVisibility(View.GONE);
        indicator.setBottomViewVisiable(true);
        indicator.setViewPager(viewPager);

        // Page changes are observed through the indicator, which was bound to the pager just
        // above.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (itemListener != null) {
                    itemListener.onItemSelected(position);
                }

                // The timer restarts on every selection, including the ones the task itself
                // causes. This keeps auto-scroll cycling and gives a manual swipe a full interval
                // before the next advance.
                scheduleAutoScroll();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Moves lastHeight from -1 to 0 and gives the pager and its parent height 0, unless the
        // root is external.
        updateHeight(0);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onEvent(Object... params) {
        super.onEvent(params);
        if (params.length > 0) {
            // Only the first parameter is used, and it must be a View. Marking it external turns
            // updateHeight into a no-op.
            pagerRoot = (View) params[0];
            externalView = true;
        }
    }

    @Override
    public void selectPage(int position) {
        // Out-of-range positions are ignored, including every position while the adapter is empty.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public View getContentView() {
        return pagerRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // The base onPause has already recycled the bitmaps and cleared the view list. This
            // then drops every pending post on the handler, auto-scroll included.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop both re-arm auto-scroll; scheduling does nothing while the interval
        // is 0.
        scheduleAutoScroll();
    }

    @Override
    public void onStop() {
        super.onStop();
        scheduleAutoScroll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy and onRefresh cancel only the auto-scroll task.
        stopAutoScroll();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        stopAutoScroll();
    }

    /**
     * Pages are the base class's prebuilt image views themselves, so a page index equals the list
     * index.
     */
    class PagerImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageViews == null ? 0 : imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == obj;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ResizeableImageView imgView = imageViews.get(position);
            String url = imgView.getTag().toString();
            // The view's tag holds its URL. The loader fills the inner image view, and the view is
            // then added to the pager.
            imageLoader.displayImage(url, imgView.getImageView(), null);
            ((ViewPager) container).addView(imgView);
            return imgView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ResizeableImageView imgView = imageViews.get(position);
            // The bitmap is recycled when a page leaves the pager, so returning to that page
            // reloads the image in instantiateItem.
            recycleImage(imgView);
            ((ViewPager) container).removeView(imgView);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; the current page survives only through the "page_index"
            // entry read in onCreate.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
