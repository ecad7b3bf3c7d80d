/*
 * Shows a rotating headline ticker: a TextSwitcher displays one headline's itemId at a time with
 * its small icon drawn at the left. bindHeadlineView inflates the layout, creates the Handler and
 * stores the headlines. A rotation task then advances to the next headline every five seconds for
 * as long as there are at least two. Each switch loads the new headline's icon through the
 * universal image loader, and headlineImageListener attaches it only if it still belongs to the
 * headline on screen. pauseRotate, startRotate and release control the rotation and clean up
 * pending tasks.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ImagePagerAdapter;

/**
 * 头条布局
 */
public class HeadlineSection extends BrandSectionBase {
    /**
     * Created in bindHeadlineView. Until then scheduleRotate and cancelRotate do nothing.
     */
    private Handler handler;
    private LinearLayout container;
    private TextSwitcher headlineSwitcher;
    /**
     * Position of the headline currently shown. It is reset to 0 whenever a new list is set.
     */
    private int index = 0;
    private List<DataSrcItem> headlines;
    private HeadlineAdapter adapter;

    protected List<ResizeableImageView> imageViews;
    private LinearLayout tipLayout;

    /**
     * Largest intrinsic drawable height seen among imageViews. It stays 0 until a positive height
     * has been measured.
     */
    private int itemHeight;

    /**
     * Scans imageViews for the tallest drawable. If none has a positive height yet, it retries on
     * the main handler after one second until one does.
     */
    private Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            int max = 0;
            for (ResizeableImageView imageView : imageViews) {
                Drawable drawable = imageView.getDrawable();
                if (null != drawable) {
                    int height = drawable.getIntrinsicHeight();
                    max = Math.max(max, height);
                }
            }

            if (max > 0) {
                itemHeight = max;
            }

            if (max <= 0) {
                UtilsThread.getMainHandler().postDelayed(measureRunnable, 1000);
            }
        }
    };

    /**
     * Each run advances to the next headline and schedules itself again when there is more than
     * one.
     */
    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps around at the end, for example with three headlines index 2 becomes 3, which
            // resets to 0.
            ++index;
            if (index >= headlines.size()) {
                index = 0;
            }

            if (headlines != null && headlines.size() > 1) {
                // Rescheduling happens before the view update, so the next switch is queued even
                // if the update below throws.
                scheduleRotate();

                // TextSwitcher.setText moves to the other child view, so getCurrentView afterwards
                // returns the view now showing this headline, and the tag and listener go on it.
                headlineSwitcher.setText(headlines.get(index).itemId);
                headlineSwitcher.getCurrentView().setTag(headlines.get(index));
                headlineSwitcher.getCurrentView().setOnClickListener(HeadlineSection.this);

                ((TextView) headlineSwitcher.getCurrentView()).setCompoundDrawables(null, null, null, null);
                // Icons are requested at a thirtieth of the screen width, for example 36 by 36 px
                // at width 1080.
                imageLoader.loadImage(headlines.get(index).itemType, new ImageSize(screenWidth / 30, screenWidth / 30), headlineImageListener);
            }
        }
    };

    public HeadlineSection(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    /**
     * 设置头条帖子资源
     *
     * @param downloadItems 头条集合
     */
    private void setHeadlines(List<DataSrcItem> downloadItems) {
        // An empty list hides the tip layout and starts no rotation.
        this.headlines = downloadItems;
        this.index = 0;
        if (!CollectionUtils.isCollectionEmpty(downloadItems)) {
            buildHeadlines(downloadItems);
            scheduleRotate();
        } else {
            tipLayout.setVisibility(View.GONE);
        }
    }

    private void buildHeadlines(List<DataSrcItem> headlines) {
        if (!CollectionUtils.isCollectionEmpty(headlines)) {
            this.headlines = headlines;

            // 设置 TextSwitcher 上下滚动效果
            headlineSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView tv = new TextView(HeadlineSection.this.activity);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    return tv;
                }
            });
            // The first headline is shown and tagged here, so taps on it reach the inherited
            // onClick.
            headlineSwitcher.setText(this.headlines.get(index).itemId);
            headlineSwitcher.getCurrentView().setTag(headlines.get(index));
            headlineSwitcher.getCurrentView().setOnClickListener(this);

            // Loading the first icon here means the first headline shows an icon before any
            // rotation runs.
            this.imageLoader.loadImage(headlines.get(index).itemType, new ImageSize(screenWidth / 30, screenWidth / 30), headlineImageListener);
            Animation animationIn = AnimationUtils.loadAnimation(this.activity, R.anim.component_in_to_top);
            headlineSwitcher.setInAnimation(animationIn);
            Animation anumationOut = AnimationUtils.loadAnimation(this.activity, R.anim.component_out_to_top);
            headlineSwitcher.setOutAnimation(anumationOut);
        }
    }

    private void scheduleRotate() {
        if (null != this.handler) {
            if (!CollectionUtils.isCollectionEmpty(this.headlines)) {
                // Removing any pending run first keeps at most one rotation chain queued, even
                // when this is called repeatedly through startRotate.
                this.handler.removeCallbacks(this.rotateRunnable);

                // 延迟5秒切换到下一条帖子
                this.handler.postDelayed(this.rotateRunnable, 5000);
            }
        }
    }

    private void cancelRotate() {
        if (null != this.handler) {
            this.handler.removeCallbacks(this.rotateRunnable);
        }
    }

    /**
     * The headline layout is appended to the container before setHeadlines runs. The returned view
     * is the inflated headline layout, not parentView.
     */
    public View bindHeadlineView(List<DataSrcItem> headlines, View parentView) {
        this.container = (LinearLayout) parentView.findViewById(R.id.layoutByBrand);
        View headlineView = View.inflate(this.activity, R.layout.wincrm_acvt_home_headline_layout, null);
        this.tipLayout = (LinearLayout) headlineView.findViewById(R.id.tip_layout);
        this.headlineSwitcher = (TextSwitcher) headlineView.findViewById(R.id.tip_switcher);
        this.handler = new Handler();
        this.adapter = new HeadlineAdapter(this.resourceDownloader);
        this.imageViews = new ArrayList<ResizeableImageView>();

        container.addView(headlineView);
        this.setHeadlines(headlines);
        return headlineView;
    }

    /**
     * 通知头条开始滚动
     */
    public void startRotate() {
        scheduleRotate();
    }

    @Override
    public void onImageLoaded(int reason, String path, Bitmap bitmap) {
        // Only the first view whose item key matches is updated. Measuring is started only while
        // no height has been found yet.
        if (null != bitmap && !this.imageViews.isEmpty()) {
            path = ApkInfoUtils.toKey(path);
            for (ResizeableImageView imageView : this.imageViews) {
                String url = ApkInfoUtils.toKey(((DataSrcItem) imageView.getTag()).itemType);
                if (TextUtils.equals(path, url)) {
                    imageView.setImageBitmap(bitmap);

                    if (itemHeight <= 0) {
                        UtilsThread.getMainHandler().post(measureRunnable);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Loads can finish after the switcher has moved on, so the icon is applied only when the
     * loaded URI equals the itemType of the item tagged on the current view.
     */
    private ImageLoadingListener headlineImageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            View currentView = headlineSwitcher.getCurrentView();
            if (!TextUtils.isEmpty(imageUri) &&
                    null != currentView &&
                    imageUri.equals(((DataSrcItem) currentView.getTag()).itemType)) {
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), loadedImage);
                // setCompoundDrawables draws nothing without bounds, so the bitmap's own size is
                // set explicitly.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                ((TextView) currentView).setCompoundDrawables(drawable, null, null, null); //设置左图标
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
     * Pager adapter whose image URL for position i is the itemType of the DataSrcItem tagged on
     * that image view, or null when the view has no tag.
     */
    private class HeadlineAdapter extends ImagePagerAdapter {
        public HeadlineAdapter(ImageLoader downloader) {
            super(downloader);
        }

        @Override
        public String getImageUrl(int i) {
            // imageViews is the list held by ImagePagerAdapter
            ResizeableImageView iv = imageViews.get(i);
            return iv.getTag() != null ? ((DataSrcItem) iv.getTag()).itemType : null;
        }
    }

    /**
     * 暂停图片轮播的回调，不再发送下一个轮播任务
     */
    public void pauseRotate() {
        // Only the pending rotation is removed. The current headline stays on screen, and
        // startRotate resumes it.
        cancelRotate();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Clears the adapter images and releases the resource downloader, then drops every task
        // queued on this section's handler and the measure retry queued on the main handler.
        if (null != this.adapter) {
            this.adapter.clearImages();
        }

        this.resourceDownloader.release();

        // remove all messages
        if (null != this.handler) {
            this.handler.removeCallbacksAndMessages(null);
        }

        // remove the pending measure retry
        UtilsThread.getMainHandler().removeCallbacks(measureRunnable);
    }
}
