/*
 * Shows a banner carousel. Once the resource config is ready, it reads a category id and a
 * rotation period, then requests banner items for the selected city. It builds one tappable image
 * view per item and hands the views to a pager, whose indicator restarts the timed auto-advance
 * whenever a page is selected. Images arrive asynchronously from the image loader and are matched
 * back to views by comparing keys derived from their URLs. Drawables may not exist yet when the
 * list is built, so a polling task sizes the container to the tallest loaded image and retries
 * each second while that height is zero. A city change repeats the request, and pause, resume and
 * destroy stop, restart or cancel the posted tasks.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.BannerItem;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.ImagePagerAdapter;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

/**
 * 轮播图
 */
public class FC_ML_110_Activity extends ResourceDownloaderBaseActivity implements ImageLoader.LoadListener, ResultCallback<List<BannerItem>> , CityManager.CityChangeListener {
    /**
     * Log tag used when the category id in the config cannot be parsed.
     */
    private static final String TAG = FC_ML_110_Activity.class.getSimpleName();

    private ImageLoader imageLoader;
    /**
     * URLs of banners that have a non-empty image URL. The list is created on the first response
     * and cleared and refilled on later ones.
     */
    private ArrayList<String> imageUrls;
    // 图片的容器
    private View bannerContainer;
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    // 轮播动画Handler
    private Handler scrollHandler;
    // 每隔多少毫秒换一次轮播图
    private long autoScrollDelay;
    // 可以轮播的Item
    protected List<ResizeableImageView> bannerViews;
    // 背景图片的page adapter
    private BannerPagerAdapter adapter;
    // 轮播类型
    private int categoryId;
    /**
     * Holds the city code of the last banner request; onCitySelected compares against it to skip
     * repeat requests.
     */
    private String lastContentUrl;
    /**
     * Shared CityManager instance; the activity registers as a listener in onCreate and
     * unregisters in onDestroy.
     */
    private CityManager userSession;
    // 轮播任务
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // 循环播放下一张
            int currentItem = viewPager.getCurrentItem();
            int nextItem;
            // Wraps from the last page back to the first. The task posts no follow-up of its own;
            // the next step is scheduled when onPageSelected calls restartAutoScroll.
            if (currentItem == adapter.getCount() - 1) {
                // Example: with 3 pages and current item 2, 2 equals getCount() - 1, so rotation
                // returns to page 0.
                nextItem = 0;
            } else {
                nextItem = currentItem + 1;
            }
            viewPager.setCurrentItem(nextItem, true);
        }
    };

    // container高度检查任务
    private Runnable containerHeightTask = new Runnable() {
        @Override
        public void run() {
            // Takes the tallest intrinsic height among the views whose drawable is set. Views
            // still without a drawable are skipped, so before any image arrives the result stays
            // 0.
            int maxHeight = 0;
            for (ResizeableImageView view : bannerViews) {
                Drawable drawable = view.getDrawable();
                maxHeight = drawable != null ? Math.max(maxHeight, drawable.getIntrinsicHeight()) : maxHeight;
            }
            setContainerHeight(maxHeight);
            // Zero means nothing has loaded yet, so the task checks again a second later. Once any
            // drawable reports a height the task stops reposting itself, and later images do not
            // resize the container.
            if (maxHeight <= 0) {
                UtilsThread.getMainHandler().postDelayed(containerHeightTask, 1000);
            }
        }
    };

    /**
     * The banner item is kept as the view tag; onImageLoaded and BannerPagerAdapter.getImageUrl
     * read it back to tie images to views.
     */
    private ResizeableImageView createBannerView(BannerItem item) {
        ResizeableImageView view = new ResizeableImageView(this);
        view.setTag(item);
        view.setOnClickListener(new ArticleClickListener(item));
        return view;
    }

    /**
     * 初始化指示器
     */
    private void setupIndicator() {
        // 设置指示器属性
        indicator.setIndicatorColor(getResources().getColor(R.color.indicator_color));
        indicator.setSelectedColor(getResources().getColor(R.color.indicator_selector_color));
        // The indicator starts hidden; onSuccess shows it only when there is more than one banner.
        indicator.setVisibility(View.GONE);
        indicator.setBottomViewVisiable(true);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page resets the timer, so after a manual swipe the next automatic
                // step waits a full delay.
                restartAutoScroll();
            }
        });
    }

    /**
     * start page timer of carousel
     */
    private void restartAutoScroll() {
        // autoScrollDelay stays 0 unless onContentReady read a positive period, and then the
        // carousel never rotates. Removing before posting keeps at most one step pending.
        if (autoScrollDelay > 0) {
            scrollHandler.removeCallbacks(autoScrollTask);
            scrollHandler.postDelayed(autoScrollTask, autoScrollDelay);
        }
    }

    /**
     * clear page animation handler
     */
    private void stopAutoScroll() {
        // Only cancels the pending step; a later restartAutoScroll call resumes rotation.
        if (autoScrollDelay > 0) {
            scrollHandler.removeCallbacks(autoScrollTask);
        }
    }

    /**
     * 设置背景容器的高度
     *
     * @param height
     */
    private void setContainerHeight(int height) {
        // 扩展头部的容器
        ViewParent viewParent = viewPager.getParent();
        // The pager's parent and bannerContainer are both given the same height; a height of 0
        // collapses the area while there is nothing to show. Views without layout params get new
        // ones with match-parent width.
        if (viewParent != null) {
            View parent = (View) viewParent;
            ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
            if (parentParams == null) {
                parentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                parentParams.height = height;
            }
            parent.setLayoutParams(parentParams);
        }

        ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        bannerContainer.setLayoutParams(params);
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onStateChanged(int downloaderState) {
        // 关闭图片下载
        imageLoader.clear();
    }

    @Override
    public void onImageLoaded(int token, String uri, Bitmap bitmap) {
        // Skips failed loads and callbacks that arrive after the banner list was emptied.
        if (bitmap == null || bannerViews.isEmpty()) {
            return;
        }

        // Both the incoming URI and each view's banner URL go through ApkInfoUtils.toKey before
        // comparing. Every view whose key matches receives the bitmap, so banners that share a URL
        // show the same image.
        String urlMd5 = ApkInfoUtils.toKey(uri);
        for (ResizeableImageView view : bannerViews) {
            String viewMd5 = ApkInfoUtils.toKey(((BannerItem) view.getTag()).getImageUrl());
            if (TextUtils.equals(urlMd5, viewMd5)) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onError(final int code, final String msg, String response) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                // Only code 70703 empties the carousel and collapses the container; other codes
                // leave the current banners shown.
                if (code == 70703) {
                    bannerViews.clear();
                    // 指示器的处理
                    adapter.setImages(bannerViews);
                    indicator.setVisibility(View.GONE);
                    // 设置主页占位符的大小
                    setContainerHeight(0);
                }
            }
        }.start();
    }

    @Override
    public void onSuccess(final List<BannerItem> result, final String apk) {
        new ForegroundTask() {
            @Override
            public void onForeground() {

                // The old views are discarded and a new adapter is installed, so nothing from the
                // previous response stays in the pager.
                bannerViews.clear();
                viewPager.removeAllViews();
                adapter.clearImages();
                adapter = new BannerPagerAdapter(imageLoader);
                viewPager.setAdapter(adapter);

                if (imageUrls == null) {
                    imageUrls = new ArrayList<>();
                } else {
                    imageUrls.clear();
                }

                if (result != null && !result.isEmpty()) {
                    setImageWidth(screenWidth);
                    for (BannerItem banner : result) {
                        // A banner without an image URL still gets a view and a page, but no image
                        // is requested for it.
                        if (!TextUtils.isEmpty(banner.getImageUrl())) {
                            imageUrls.add(banner.getImageUrl());
                        }
                        // 创建View
                        ResizeableImageView view = createBannerView(banner);
                        bannerViews.add(view);
                    }
                }

                // The indicator appears for two or more banners; with one banner or none it is
                // hidden.
                if (bannerViews.size() > 1) {
                    indicator.setVisibility(View.VISIBLE);
                } else {
                    indicator.setVisibility(View.GONE);
                }

                // With no banners the container collapses; otherwise its height is left to
                // containerHeightTask.
                if (bannerViews.isEmpty()) {
                    setContainerHeight(0);
                }
                adapter.setImages(bannerViews);

                if (!imageUrls.isEmpty()) {
                    imageLoader.loadImages(imageUrls, new ImageSize(screenWidth, 0), null);
                    // Height polling starts only when at least one URL was queued, one second
                    // after the load request.
                    UtilsThread.getMainHandler().postDelayed(containerHeightTask, 1000);
                }
            }
        }.start();
    }

    @Override
    public void onCitySelected(City city) {

        // A request is made only when the code differs from the last one, so selecting the same
        // city again does nothing. The reply comes back through this activity's onSuccess or
        // onError.
        if (null != city && !city.getCode().equals(lastContentUrl)) {
            lastContentUrl = city.getCode();
            MallApi.loadPictureSwitches(this, categoryId, null, lastContentUrl, this);
        }
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean isShow) {

    }

    @Override
    protected void onContentReady() {
        
        dismissLoading();
        
        // The spec string carries the category id. An unparsable value is logged and set to 0; an
        // empty one leaves categoryId unchanged.
        String value = currentResource.getConfig().getSpec();
        if (!TextUtils.isEmpty(value)) {
            try {
                categoryId = Integer.parseInt(value);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                categoryId = 0;
            }
        }
        float speed = currentResource.getConfig().getPrice();
        if (speed > 0) {
            // The price value is read as the rotation period in seconds: 2.5 gives a delay of 2500
            // ms. Zero or a negative value leaves rotation off.
            autoScrollDelay = (long) (speed * 1000);
            // 判定Banner需要轮播
            restartAutoScroll();
        }

        // Storing the selected city before the request means a later onCitySelected with the same
        // code is skipped.
        lastContentUrl = CityManager.getInstance().getSelectedCityCode();
        MallApi.loadPictureSwitches(this, categoryId, null, lastContentUrl, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc_ml_110_layout);
        // 新建图片加载器
        imageLoader = new ImageLoader(this);
        // The loader reports back through onImageLoaded and onStateChanged on this activity.
        imageLoader.setListener(this);
        bannerViews = new ArrayList<>();
        userSession = CityManager.getInstance();
        userSession.addListener(this);

        // Auto-scroll uses its own main-looper handler, so onDestroy can drop all of its messages
        // without touching the shared main handler that carries containerHeightTask.
        scrollHandler = new Handler(Looper.getMainLooper());

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        bannerContainer = findViewById(R.id.fc_ml_110_container);
        viewPager = (ViewPager) findViewById(R.id.fc_ml_110_vp);
        // An empty adapter is installed up front; onSuccess replaces it with a new one for each
        // response.
        adapter = new BannerPagerAdapter(imageLoader);
        viewPager.setAdapter(adapter);
        indicator = (CirclePageIndicator) findViewById(R.id.fc_ml_110_indicator);
        // 初始化指示器
        setupIndicator();

        // 主页占位符
        setContainerHeight(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        userSession.removeListener(this);
        if (adapter != null) {
            adapter.clearImages();
        }
        imageLoader.release();
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
        // Removes this activity's pending containerHeightTask from the shared main handler, which
        // stops the polling.
        UtilsThread.getMainHandler().removeCallbacks(containerHeightTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 关闭轮播
        stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 启动轮播
        restartAutoScroll();
    }

    class ArticleClickListener implements View.OnClickListener {
        private BannerItem item;
        public ArticleClickListener(BannerItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Nothing happens when the banner has no article or no web content activity class is
            // available.
            if (item != null && !TextUtils.isEmpty(item.getArticle())) {
                Class<?> clzz = WinCordovaHelper.getWebContentActivity();
                if (clzz == null) {
                    return;
                }

                Intent intent = new Intent(FC_ML_110_Activity.this, clzz);
                Bundle bundle = new Bundle();
                bundle.putBoolean("islocal", true);
                // Falls back to the app name when the banner has no title.
                bundle.putString("contenttitle", item.getTitle() == null ?
                        getString(R.string.app_name) : item.getTitle());

                bundle.putString("contentarticle", item.getArticle());
                intent.putExtras(bundle);
                NaviEngine.doJumpForward(FC_ML_110_Activity.this, intent);
            }
        }
    }

    static class BannerPagerAdapter extends ImagePagerAdapter {

        public BannerPagerAdapter(ImageLoader loader) {
            super(loader);
        }

        @Override
        public String getImageUrl(int pos) {
            ResizeableImageView image = imageViews.get(pos);
            // Returns the URL from the banner item that createBannerView stored as the tag, or
            // null for a view without a tag.
            return image.getTag() != null ? ((BannerItem)image.getTag()).getImageUrl() : null;
        }
    }
}
