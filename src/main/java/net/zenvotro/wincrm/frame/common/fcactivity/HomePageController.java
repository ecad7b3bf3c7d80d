/*
 * Builds and drives a home page view with a banner carousel, a grid of brand tiles and a rotating
 * tip line. createView inflates the layout, creates the handler, both loaders, the adapter and the
 * banner view list, and must run before setContent fills the three sections. The project's
 * resource manager loads banner bitmaps and reports back through onImageLoaded. The shared
 * universal loader loads brand and tip icons into one listener, which tells them apart by the
 * current tip view's tag. Banners, brand tiles and tips all store their DataSrcItem as the view
 * tag and send clicks to onClick, which navigates by tree code.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import net.zenvotro.component.resmgr.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ImagePagerAdapter;

public class HomePageController implements View.OnClickListener, ImageLoader.LoadListener {

    private Activity activity;
    private LayoutInflater inflater;
    private View container;
    private LinearLayout brandLayout;
    /**
     * Banner views in item order, each tagged with its DataSrcItem; the adapter, onImageLoaded and
     * the height updater all read this list.
     */
    protected List<ResizeableImageView> imageViews;
    /**
     * Milliseconds between automatic banner slides; scheduling and stopping are skipped when this
     * is not positive.
     */
    private long bannerInterval = 3000;
    /**
     * Tallest measured banner height; it stays 0 until a banner bitmap is measured, and while it
     * is 0 onImageLoaded keeps queuing the height updater.
     */
    private int bannerHeight;

    /**
     * Screen width in pixels, read in createView; icon, padding and banner sizes are all fractions
     * of it.
     */
    private int screenWidth;

    private ViewPager viewPager;
    private BannerAdapter adapter;

    private ImageLoader resourceManager;

    private List<DataSrcItem> brands;
    private List<DataSrcItem> banners;
    private CirclePageIndicator pageIndicator;

    private LinearLayout recommendLayout;

    private LinearLayout tipLayout;

    private Handler handler;
    /**
     * Shared universal image loader instance, used only for brand and tip icons.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    /**
     * Index into tips of the tip now shown; it starts at 0 and wraps back to 0 after the last tip.
     */
    private int tipIndex = 0;

    private List<DataSrcItem> tips;

    private TextSwitcher tipSwitcher;

    /**
     * Zero width with weight 1, shared by every brand tile, so four tiles split a row with weight
     * sum 4 evenly.
     */
    private ViewGroup.MarginLayoutParams itemLayoutParams;

    /**
     * Fits the banner area to the tallest intrinsic drawable height among the banner views, e.g.
     * drawables 300 and 340 px high give 340. If no view has a height yet, it posts itself again
     * on the main handler one second later, until one does.
     */
    private Runnable bannerHeightUpdater = new Runnable() {

        @Override
        public void run() {
            int height = 0;
            Drawable drawable = null;
            for (ResizeableImageView imageView : imageViews) {
                drawable = imageView.getDrawable();
                height = drawable != null ? Math.max(height,
                        drawable.getIntrinsicHeight()) : height;
            }
            if (height > 0) {
                applyBannerHeight(height);
                bannerHeight = height;
            }
            if (height <= 0) {
                UtilsThread.getMainHandler().postDelayed(bannerHeightUpdater,
                        1000);
            }
        }
    };

    /**
     * Moves the pager one page forward with animation and wraps from the last page to page 0, so
     * three pages run 0, 1, 2, 0. It does not queue itself; the next slide is queued by
     * onPageSelected in setupIndicator.
     */
    private Runnable bannerSlider = new Runnable() {

        @Override
        public void run() {
            int curNum = viewPager.getCurrentItem();
            int nextNum;
            if (curNum == adapter.getCount() - 1) {
                nextNum = 0;
            } else {
                nextNum = curNum + 1;
            }
            viewPager.setCurrentItem(nextNum, true);
        }
    };

    /**
     * Steps to the next tip and wraps to 0, then runs again in five seconds, but only while there
     * is more than one tip. Each step retags the current view with the new item, clears the old
     * icon and requests the new one at screenWidth / 30 square.
     */
    private Runnable tipRotator = new Runnable() {

        @Override
        public void run() {
            tipIndex++;
            if (tipIndex >= tips.size()) {
                tipIndex = 0;
            }
            if (tips != null && tips.size() > 1) {
                scheduleTipRotation();
                tipSwitcher.setText(tips.get(tipIndex).itemName);
                tipSwitcher.getCurrentView().setTag(tips.get(tipIndex));
                tipSwitcher.getCurrentView().setOnClickListener(
                        HomePageController.this);
                ((TextView) tipSwitcher.getCurrentView())
                        .setCompoundDrawables(null, null, null, null);
                imageLoader.loadImage(tips.get(tipIndex).itemType, new ImageSize(
                        screenWidth / 30, screenWidth / 30), imageLoadListener);
            }

        }
    };

    /**
     * Receives brand and tip icon loads from the universal loader; only successful loads are
     * handled.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            View dstView = null;
            dstView = tipSwitcher.getCurrentView();
            // A load whose URI equals the itemType tagged on the current tip view is the tip icon;
            // any other URI is treated as a brand icon.
            if (!TextUtils.isEmpty(imageUri) && dstView != null
                    && imageUri.equals(((DataSrcItem) dstView.getTag()).itemType)) {

                Drawable drawable = new BitmapDrawable(
                        activity.getResources(), loadedImage);
                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // here or the icon would have no size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ((TextView) dstView).setCompoundDrawables(drawable, null, null,
                        null);
            }
            else {

                if (loadedImage == null || TextUtils.isEmpty(imageUri)) {
                    return;
                }
                // addBrandItems tagged each brand icon with the file name of its URL, so that file
                // name finds the matching ImageView inside brandLayout.
                String imageName = FileUtil.getFileName(imageUri);
                View tv = brandLayout.findViewWithTag(imageName);
                if (tv == null) {
                    return;
                }
                ((ImageView) tv).setImageBitmap(loadedImage);

            }

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Untagged views are ignored. Items with both itemTime and itemExtra jump to itemExtra with
     * brandCode, commonTreeCode and title extras; all others jump by the tree code in itemIcon.
     */
    @Override
    public void onClick(View view) {

        if (view.getTag() != null) {
            DataSrcItem item = (DataSrcItem) view.getTag();
            if (!TextUtils.isEmpty(item.itemTime)
                    && !TextUtils.isEmpty(item.itemExtra)) {
                NaviTreecodeJump jump = new NaviTreecodeJump(this.activity);
                Bundle bundle = new Bundle();
                bundle.putString("brandCode", item.itemTime);
                bundle.putString("commonTreeCode", item.itemExtra);
                bundle.putString("title", item.itemUrl);
                jump.setExtraBundle(bundle);
                jump.doJump(item.itemExtra);
            }
            else {
                NaviTreecodeJump.jumpByTreecode(this.activity,
                        ((DataSrcItem) view.getTag()).itemIcon);
            }
        }
    }

    /**
     * Pager adapter whose image URL for a page is the itemType of the item tagged on that page's
     * entry in imageViews, or null when the view has no tag.
     */
    private class BannerAdapter extends ImagePagerAdapter {

        public BannerAdapter(ImageLoader resourceManager) {
            super(resourceManager);
        }

        @Override
        public String getImageUrl(int position) {
            final ResizeableImageView imageView = imageViews.get(position);

            String itemContent = null;
            if (imageView.getTag() != null) {
                itemContent = ((DataSrcItem) imageView.getTag()).itemType;
            }
            return itemContent;
        }
    }

    /**
     * Lays out brand tiles four to a row: every fourth index adds a new horizontal row with weight
     * sum 4, and tile i goes into row i / 4. With 6 brands, row 0 holds tiles 0 to 3 and row 1
     * holds tiles 4 and 5.
     */
    private void addBrandItems(LayoutInflater inflater, List<DataSrcItem> brands) {
        int i;
        itemLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        brandLayout.setPadding(0, screenWidth / 50, 0, screenWidth / 50);
        final int number = 4;
        for (i = 0; i < brands.size(); i++) {
            if (i % number == 0) {
                LinearLayout rowLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayout.setPadding(0, 10, 0, 5);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(layoutParams);
                rowLayout.setWeightSum(4);
                brandLayout.addView(rowLayout);
            }

            View item = inflater.inflate(
                    R.layout.wincrm_item_brand_class_layout, null);
            item.setTag(brands.get(i));
            item.setOnClickListener(this);
            ImageView icon = (ImageView) item.findViewById(R.id.brand_tab_icon);
            TextView name = (TextView) item.findViewById(R.id.brand_tab_name);

            // The icon is tagged with its URL's file name so the icon listener can find it when
            // the bitmap arrives.
            icon.setTag(FileUtil.getFileName(brands.get(i).itemType));
            ViewGroup.LayoutParams para = icon.getLayoutParams();
            // Icons are an eighth of the screen width square, e.g. 135 px on a 1080 px screen,
            // while the bitmap is requested at a quarter, 270 px.
            para.width = screenWidth / 8;
            para.height = screenWidth / 8;
            icon.setLayoutParams(para);

            name.setText(brands.get(i).itemName);
            name.setTextColor(Color.GRAY);

            ImageSize displayImageSize = new ImageSize(
                    screenWidth / 4, screenWidth / 4);
            imageLoader.loadImage(brands.get(i).itemType, displayImageSize,
                    imageLoadListener);
            item.setLayoutParams(itemLayoutParams);

            int subMain = i / number;
            if (brandLayout.getChildAt(subMain) != null) {
                ((ViewGroup) brandLayout.getChildAt(subMain)).addView(item);
            }
        }


    }

    /**
     * Makes one tagged, clickable banner view per item, appends it to imageViews, hands the list
     * to the adapter and starts loading every banner URL. The indicator is shown only when there
     * is more than one view.
     */
    private void showBanners(List<DataSrcItem> banners) {
        int numberImages;
        ArrayList<String> resourceUrls = null;
        if (resourceUrls == null) {
            resourceUrls = new ArrayList<String>();
        } else {
            resourceUrls.clear();
            resourceUrls = null;
        }
        for (DataSrcItem info : banners) {
            resourceUrls.add(info.itemType);
            ResizeableImageView imageView = new ResizeableImageView(activity);
            imageView.setTag(info);
            imageView
                    .setImgLoading(R.drawable.wincrm_bg_retail_home_carousel);
            imageView.setOnClickListener(this);
            imageViews.add(imageView);
        }

        numberImages = imageViews.size();
        if (numberImages > 1) {
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
        // Until banner bitmaps arrive, the banner is 7/20 of the screen width high, e.g. 378 px on
        // a 1080 px screen.
        applyBannerHeight(screenWidth * 7 / 20);
        adapter.setImages(imageViews);

        if (!CollectionUtils.isCollectionEmpty(resourceUrls)) {
            // The target size is the screen width with height 0. The height updater runs one
            // second later to fit the banner to whatever has loaded.
            resourceManager.loadImages(resourceUrls, new ImageSize(
                    screenWidth, 0), createDisplayOptions());
            UtilsThread.getMainHandler().postDelayed(bannerHeightUpdater, 1000);
        }
    }

    /**
     * The factory must be set before the first setText so the switcher has TextViews to show. The
     * current view is tagged with the shown item for clicks and for icon matching. The upward
     * animations apply to later rotations.
     */
    private void showTips(List<DataSrcItem> tips) {
        if (CollectionUtils.isCollectionEmpty(tips)) {
            return;
        }
        this.tips = tips;
        tipSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView tipText = new TextView(activity);
                tipText.setGravity(Gravity.CENTER_VERTICAL);
                return tipText;
            }
        });
        tipSwitcher.setText(tips.get(tipIndex).itemName);
        tipSwitcher.getCurrentView().setTag(tips.get(tipIndex));
        tipSwitcher.getCurrentView().setOnClickListener(
                HomePageController.this);
        imageLoader.loadImage(tips.get(tipIndex).itemType, new ImageSize(
                screenWidth / 30, screenWidth / 30), imageLoadListener);

        tipSwitcher.setInAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.component_in_to_top));
        tipSwitcher.setOutAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.component_out_to_top));

    }

    /**
     * Sets height on the pager's parent, creating full-width params if it has none, and on the
     * container. The container must already have layout params.
     */
    @SuppressWarnings("deprecation")
    private void applyBannerHeight(final int height) {

        ViewParent parent = viewPager.getParent();
        if (parent != null) {
            View parentView = (View) parent;
            ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
            if (parentLayoutParams == null) {
                parentView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, height));
            } else {
                parentLayoutParams.height = height;
                parentView.setLayoutParams(parentLayoutParams);
            }
        }
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = height;
        container.setLayoutParams(layoutParams);
    }

    /**
     * The indicator starts hidden until showBanners knows how many banners there are. Each page
     * selection queues the next automatic slide, so the carousel keeps running and a manual swipe
     * restarts the delay.
     */
    private void setupIndicator() {
        pageIndicator.setFillColor(activity.getResources().getColor(
                R.color.gray_e5e7e8));
        pageIndicator.setSelectedColor(activity.getResources().getColor(
                R.color.white));
        pageIndicator.setVisibility(View.GONE);
        pageIndicator.setBottomViewVisiable(true);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setShowPageNum(false);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                scheduleBannerSlide();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Must be called before setContent and startAutoScroll, because it creates the handler, the
     * loaders, the adapter and the imageViews list those methods use.
     */
    public View createView(Activity activity, LayoutInflater inflater) {
        this.activity = activity;
        this.inflater = inflater;
        screenWidth = ScreenUtils.getScreenWidth(activity);
        View contentView = inflater.inflate(R.layout.wincrm_home_page_layout,
                null);

        container = contentView.findViewById(R.id.fc_ml_110_container);
        brandLayout = (LinearLayout) contentView
                .findViewById(R.id.layoutByBrand);
        recommendLayout = (LinearLayout) contentView
                .findViewById(R.id.recommend_layout);
        tipLayout = (LinearLayout) contentView.findViewById(R.id.tip_layout);

        tipSwitcher = (TextSwitcher) contentView
                .findViewById(R.id.tip_switcher);

        viewPager = (ViewPager) contentView.findViewById(R.id.fc_ml_110_vp);
        pageIndicator = (CirclePageIndicator) contentView
                .findViewById(R.id.fc_ml_110_indicator);
        handler = new Handler();
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        resourceManager = new ImageLoader(activity);
        // Banner loads report back to this controller through onImageLoaded and onStateChanged.
        resourceManager.setListener(this);

        adapter = new BannerAdapter(resourceManager);
        viewPager.setAdapter(adapter);
        imageViews = new ArrayList<ResizeableImageView>();
        setupIndicator();
        imageViews.clear();
        viewPager.removeAllViews();

        return contentView;
    }

    /**
     * Queues the next banner slide and tip rotation; each one does nothing while its list is null
     * or empty.
     */
    public void startAutoScroll() {
        scheduleBannerSlide();
        scheduleTipRotation();
    }

    /**
     * Any state change from the resource manager clears it.
     */
    @Override
    public void onStateChanged(int state) {
        resourceManager.clear();
    }

    /**
     * Matches the loaded URL to a banner by file name only, so the same name under another path
     * also matches, and only the first match gets the bitmap. While no banner height is known, the
     * height updater is queued at once.
     */
    @Override
    public void onImageLoaded(int state, String url, Bitmap resource) {
        if (resource == null || imageViews.isEmpty()) {
            return;
        }

        final String trimmedUrl = FileUtil.getFileName(url);
        for (ResizeableImageView imageView : imageViews) {
            String itemPicUrl = ((DataSrcItem) imageView.getTag()).itemType;
            if (TextUtils.equals(trimmedUrl,
                    FileUtil.getFileName(itemPicUrl))) {
                imageView.setImageBitmap(resource);
                if (bannerHeight <= 0) {
                    UtilsThread.getMainHandler().post(bannerHeightUpdater);
                }
                break;
            }
        }
    }

    /**
     * Stores the three lists, which the schedulers and the tip rotator read later. A null or empty
     * list skips its section, and an empty tip list also hides the tip layout.
     */
    public void setContent(List<DataSrcItem> banners,
            List<DataSrcItem> brands, List<DataSrcItem> tips) {
        this.banners = banners;
        this.brands = brands;
        this.tips = tips;
        if (!CollectionUtils.isCollectionEmpty(banners)) {
            showBanners(banners);
            scheduleBannerSlide();
        }
        if (!CollectionUtils.isCollectionEmpty(brands)) {
            addBrandItems(inflater, brands);
        }

        if (!CollectionUtils.isCollectionEmpty(tips)) {
            showTips(tips);
            scheduleTipRotation();
        } else {
            tipLayout.setVisibility(View.GONE);
        }
    }

    public void stopAutoScroll() {
        stopBannerSlide();
        stopTipRotation();
    }

    private void scheduleBannerSlide() {
        if (bannerInterval > 0 && handler != null
                && !CollectionUtils.isCollectionEmpty(banners)) {
            // Removing before posting leaves at most one pending slide, so repeated calls from
            // onPageSelected never stack.
            handler.removeCallbacks(bannerSlider);
            handler.postDelayed(bannerSlider, bannerInterval);
        }
    }

    private void scheduleTipRotation() {
        // As with banners, only one rotation is ever pending; tips change every 5000 ms.
        if (handler != null && !CollectionUtils.isCollectionEmpty(tips)) {
            handler.removeCallbacks(tipRotator);
            handler.postDelayed(tipRotator, 5000);
        }
    }

    private void stopBannerSlide() {
        if (bannerInterval > 0 && handler != null) {
            handler.removeCallbacks(bannerSlider);
        }
    }

    private void stopTipRotation() {
        if (handler != null) {
            handler.removeCallbacks(tipRotator);
        }
    }

    /**
     * Banner load options: disk and memory caching, exact stretched scaling, 16-bit RGB_565
     * bitmaps, and a placeholder drawable while loading.
     */
    private DisplayImageOptions createDisplayOptions() {
        return new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.wincrm_bg_retail_prod_banner).build();
    }

    /**
     * Sets the visibility of recommendLayout, not of tipLayout.
     */
    public void setTipVisibility(int visibility) {
        recommendLayout.setVisibility(visibility);
    }

    /**
     * Clears the adapter's images and releases the resource manager. It also drops every callback
     * and message on the controller's own handler, which stops both the slide loop and the tip
     * loop.
     */
    public void release() {
        if (adapter != null) {
            adapter.clearImages();
        }
        if (resourceManager != null) {
            resourceManager.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Removes only this controller's height updater from the shared main handler.
        UtilsThread.getMainHandler().removeCallbacks(bannerHeightUpdater);

    }
}
