/*
 * Shows a home-page banner carousel that pages through one image view per data item. createView
 * inflates the pager layout into the caller's layoutByBrand layout and wires up the adapter and
 * the dot indicator. setItems then builds the views, downloads each item's itemType as an image
 * URL and starts auto-scrolling. onImageLoaded puts finished bitmaps into the matching views, and
 * measureTask resizes the pager to the tallest loaded image. Auto-scroll runs on the panel's own
 * handler and measuring runs on the shared main handler, so createView must run before setItems,
 * resume or pause, and destroy clears both handlers.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ImagePagerAdapter;

/**
 * 首页轮播图控件
 */
public class HomeCarouselPanel extends BrandSectionBase {

    /**
     * 展示图片的view
     */
    protected List<ResizeableImageView> imageViews;
    /**
     * 轮播图在设备屏幕上的显示高度
     */
    private int imageHeight;
    /**
     * Found in the caller's view under layoutByBrand; the inflated pager layout is appended to it,
     * so each createView call adds one more carousel.
     */
    private LinearLayout parentLayout;
    /**
     * Outer view of the inflated layout; setPagerHeight overwrites its height together with the
     * height of the pager's parent.
     */
    private View container;
    /**
     * 图片轮播View
     */
    private ViewPager viewPager;
    /**
     * 下部的点的指示器
     */
    private CirclePageIndicator pageIndicator;
    /**
     * Built in createAdapter with resourceDownloader as its loader; it indexes the same imageViews
     * list that bindBanners fills.
     */
    private CarouselAdapter adapter;
    /**
     * 全部请求的数据集合
     */
    private List<DataSrcItem> items;

    /**
     * 自动滚动的间隔，单位ms
     */
    private long intervalMs = 3000;
    /**
     * Created in inflateLayout on the calling thread's Looper; until then startAutoScroll and
     * stopAutoScroll do nothing because they check it for null.
     */
    private Handler handler;

    /**
     * 构造方法
     *
     * @param activity 容器
     */
    public HomeCarouselPanel(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    /**
     * 创建轮播view
     * @param convertView 容器的上一级view
     * @return 轮播view
     */
    private View inflateLayout(View convertView) {
        //父布局
        parentLayout = (LinearLayout)convertView.findViewById(R.id.layoutByBrand);
        View v = View.inflate(activity, R.layout.wincrm_acvt_home_pager_layout, null);
        //全部的布局
        container = v.findViewById(R.id.homeContainerRL);
        //轮播控件
        viewPager = (ViewPager) v.findViewById(R.id.homeViewPager);
        viewPager.removeAllViews();
        //圆点指示器
        pageIndicator = (CirclePageIndicator) v.findViewById(R.id.homeIndicatorCPI);

        handler = new Handler();
        imageViews = new ArrayList<>();
        //轮播图添加到父布局
        parentLayout.addView(v);
        //创建adapter
        createAdapter();

        return v;
    }

    /**
     * 绑定轮播图
     * @param items 轮播图数据集合
     */
    private void bindBanners(List<DataSrcItem> items) {
        ArrayList<String> urls = null;

        if (urls != null) {
            urls.clear();
        } else {
            urls = new ArrayList<>();
        }

        // Earlier views are dropped here, so each setItems call starts from the new items only.
        imageViews.clear();
        // Each item's itemType serves both as the URL to download and, through the view tag, as
        // the key that onImageLoaded and getImageUrl read back.
        for (DataSrcItem item : items) {
            urls.add(item.itemType);

            ResizeableImageView imageView = new ResizeableImageView(activity);
            imageView.setTag(item);
            // The carousel placeholder shows until a downloaded bitmap is set on the view.
            imageView.setImgLoading(R.drawable.wincrm_bg_retail_home_carousel);
            // Clicks on any banner go to this panel, and the tag carries the item that was
            // clicked.
            imageView.setOnClickListener(this);
            imageViews.add(imageView);
        }
        //如果轮播图的size == 1的时候不显示圆点指示器，否则显示
        if (imageViews.size() > 1) {
            // Dots are shown only for two or more images, because a single image cannot be paged.
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
        //设置轮播图高度
        setPagerHeight(screenWidth / 2);

        // The adapter gets the same list instance, so pager position N shows the view built from
        // items.get(N).
        adapter.setImages(imageViews);

        if (!CollectionUtils.isCollectionEmpty(urls)) {
            // Images are requested at full screen width with height 0 and use the banner
            // placeholder; empty lists never reach this call because setItems checks first.
            resourceDownloader.loadImages(urls,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(screenWidth, 0),
                    buildDisplayOptions(R.drawable.wincrm_bg_retail_prod_banner));
        }
    }

    /**
     * Applies one height to the pager's parent, creating MATCH_PARENT params if it has none, and
     * to container. bindBanners passes half the screen width, e.g. 540 for a 1080-pixel screen,
     * and measureTask later passes the tallest image's intrinsic height.
     */
    private void setPagerHeight(int height) {
        ViewParent parent = viewPager.getParent();
        if (parent != null) {
            View scrollContainer = (View)parent;
            ViewGroup.LayoutParams lp = scrollContainer.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                lp.height = height;
            }

            scrollContainer.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams lp = container.getLayoutParams();

        lp.height = height;

        container.setLayoutParams(lp);
    }

    private void createAdapter() {
        // The downloader passed here is the one destroy later releases.
        adapter = new CarouselAdapter(resourceDownloader);

        viewPager.setAdapter(adapter);
    }

    /**
     * 轮播图的下部指示器的配置
     */
    private void configureIndicator() {

        pageIndicator.setFillColor(activity.getResources().getColor(R.color.gray_e5e7e8));
        pageIndicator.setSelectedColor(activity.getResources().getColor(R.color.white));
        // Hidden by default; bindBanners makes it visible once there are at least two images.
        pageIndicator.setVisibility(View.GONE);
        pageIndicator.setBottomViewVisiable(true);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setShowPageNum(false);

        // Each reported page selection reposts the timer. This keeps auto-scroll going after
        // autoScrollTask advances a page, and after a manual swipe it waits a full interval before
        // the next advance.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                startAutoScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
    }

    //计时器
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Advances one page and wraps from the last page to 0, e.g. with 4 pages index 3 goes
            // to 0. The task does not repost itself; onPageSelected schedules the next run.
            int curIndex = viewPager.getCurrentItem();
            //如果轮播图片滚到最后一张，回到第一张，否则索引加一
            int nextIndex = (curIndex == (adapter.getCount() - 1)) ? 0 : curIndex + 1;
            viewPager.setCurrentItem(nextIndex, true);
        }
    };

    private void startAutoScroll() {
        // Removing before posting keeps at most one pending autoScrollTask, so repeated resume or
        // page-selection calls don't speed up scrolling. Nothing is posted while items is null or
        // empty.
        if (intervalMs > 0 && handler != null
                && !CollectionUtils.isCollectionEmpty(items)) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, intervalMs);
        }
    }

    private void stopAutoScroll() {
        // Only autoScrollTask is removed here; a pending measureTask on the main handler keeps
        // running.
        if (intervalMs > 0 && handler != null) {
            handler.removeCallbacks(autoScrollTask);
        }
    }

    /**
     * 创建视图
     *
     * @param convertView 容器view的再上一级的view
     * @return 轮播view
     */
    public View createView(View convertView) {
        //创建轮播图
        View v = inflateLayout(convertView);

        //轮播的下部指示点
        configureIndicator();

        return v;
    }

    /**
     * 开始轮播
     */
    public void resume() {
        startAutoScroll();
    }

    /**
     * 图片加载完成
     *
     * @param resId     请求资源id
     * @param uri       请求的资源Uri
     * @param wrappedBm 资源bitmap，为空则加载失败
     */
    @Override
    public void onImageLoaded(int resId, String uri, Bitmap wrappedBm) {

        // A null bitmap means the load failed and is ignored; before setItems has built views
        // there is nothing to match.
        if (wrappedBm == null || imageViews.isEmpty()) {
            return;
        }

        // Both sides go through ApkInfoUtils.toKey, so the loaded uri and each item's itemType are
        // compared in the same form. Every view whose item has that URL receives the bitmap.
        String url = ApkInfoUtils.toKey(uri);
        //如果加载完成的资源uri的和当前的轮播view的tag(存放的是请求的资源信息)一致，则显示加载完成的图片
        for (ResizeableImageView v : imageViews) {
            if (TextUtils.equals(url, ApkInfoUtils.toKey(((DataSrcItem)v.getTag()).itemType))) {
                v.setImageBitmap(wrappedBm);
                //测量任务，测量最大的图片高度，并通过setPagerHeight更新banner显示高度
                if (imageHeight <= 0) {
                    // Measuring is posted to run later rather than done inline, and it is only
                    // requested while imageHeight is still unset.
                    UtilsThread.getMainHandler().post(measureTask);
                }
            }
        }
    }

    private Runnable measureTask = new Runnable() {
        @Override
        public void run() {
            // Takes the tallest intrinsic height among views that already hold a drawable, e.g.
            // images of 400 and 360 px give 400. On success it resizes the pager and records
            // imageHeight, which stops further requests from onImageLoaded. Otherwise it retries
            // every second until destroy removes it.
            int maxHeight = 0;

            for (ResizeableImageView v : imageViews) {
                Drawable d = v.getDrawable();

                if (d != null) {
                    maxHeight = Math.max(maxHeight, d.getIntrinsicHeight());
                }
            }

            if (maxHeight > 0) {
                setPagerHeight(maxHeight);
                imageHeight = maxHeight;
            }
            //如果没有测量到图片的最大高度，则一秒后重新测量
            if (maxHeight <= 0) {
                UtilsThread.getMainHandler().postDelayed(measureTask, 1000L);
            }
        }
    };

    /**
     * 请求到轮播数据时候的回调，初始化banner显示
     * @param items 请求到轮播图的信息
     */
    public void setItems(List<DataSrcItem> items) {
        // items is stored even when empty, so an empty list afterwards stops startAutoScroll from
        // posting and leaves the existing views as they were.
        this.items = items;

        if (!CollectionUtils.isCollectionEmpty(items)) {
            bindBanners(items);
            startAutoScroll();
        }
    }

    /**
     * 暂停轮播
     */
    public void pause() {
        // Only the scroll timer stops; downloads and pending measurements continue.
        stopAutoScroll();
    }

    /**
     * 取消所有请求，清楚adapter持有的view集合，清楚handler的轮播任务
     */
    public void destroy() {
        // Clears the adapter's images and releases resourceDownloader, the same loader the adapter
        // was built with.
        if (adapter != null) {
            adapter.clearImages();
        }

        if (resourceDownloader != null) {
            resourceDownloader.release();
        }

        if (handler != null) {
            // Removes autoScrollTask and anything else posted to the panel's own handler.
            handler.removeCallbacksAndMessages(null);
        }

        // Clears the pending measureTask on the shared main handler.
        UtilsThread.getMainHandler().removeCallbacks(measureTask);
    }

    /**
     * 图片轮播的适配器
     */
    private class CarouselAdapter extends ImagePagerAdapter {
        public CarouselAdapter(ImageLoader loader) {
            super(loader);
        }

        @Override
        public String getImageUrl(int position) {
            // Reads imageViews directly, so position must be below imageViews.size(). The tag is
            // the DataSrcItem set in bindBanners, and its itemType is the URL.
            ResizeableImageView view = imageViews.get(position);
            return view.getTag() != null ? ((DataSrcItem) view.getTag()).itemType : null;
        }
    }
}
