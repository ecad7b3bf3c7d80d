/*
 * Shows a product's images in a horizontal ViewPager with a circle page indicator and resizes
 * itself to the tallest loaded image. setImages adds one ResizeableImageView per URL, tagged with
 * that URL, gives the list to the adapter and asks the project's ImageLoader to fetch the URLs.
 * Loaded bitmaps return through loadListener, which matches them to views by comparing the
 * UrlUtils.matchKey of the URL and of the tag, and grows the heights. release clears the adapter's
 * images and releases the loader.
 */
package net.zenvotro.wincrm.frame.mall.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.util.UrlUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ImagePagerAdapter;

/**
 * 商品详情图片顶部ViewPager容器View
 *
 */
public class MallDetailTopImgsView extends FrameLayout {

    private CirclePageIndicator indicator;
    private ViewPager viewPager;
    private Context context;
    private ImageAdapter adapter;
    private ImageLoader resourceManager;
    private List<ResizeableImageView> imageViews;

    public MallDetailTopImgsView(Context context) {
        super(context);
        init(context);
    }

    public MallDetailTopImgsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MallDetailTopImgsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private ResizeableImageView createImageView(String url) {
        ResizeableImageView imageView = new ResizeableImageView(context);
        imageView.setTag(url);
        return imageView;
    }


    /**
     * All three constructors end here, so every instance has the inflated layout, a loader with
     * its listener attached, and a wired adapter and indicator before setImages can run.
     */
    private void init(final Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wincrm_wgt_mall_detial_topimg_layout, this);
        resourceManager = new ImageLoader(context);
        // The listener is attached before setImages can request any load, so load callbacks have
        // somewhere to go.
        resourceManager.setListener(loadListener);
        imageViews = new ArrayList<ResizeableImageView>();

        viewPager = (ViewPager) findViewById(R.id.mall_detail_vp);

        adapter = new ImageAdapter(resourceManager);
        viewPager.setAdapter(adapter);

        indicator = (CirclePageIndicator) findViewById(R.id.mall_detail_indicator);
        setupIndicator();
    }



    private void setupIndicator() {
        indicator.setIndicatorColor(getResources().getColor(R.color.indicator_color));
        indicator.setSelectedColor(getResources().getColor(R.color.indicator_selector_color));
        // The indicator stays hidden until setImages knows there are at least two images.
        indicator.setVisibility(GONE);
        indicator.setBottomViewVisiable(true);
        indicator.setViewPager(viewPager);
    }


    /**
     * 释放操作
     */
    public void release(){
        if (adapter != null) {
            adapter.clearImages();
        }
        resourceManager.release();
    }


    /**
     * 设置图片内容
     */
    public void setImages(ArrayList<String> urls, int size) {
        // A null or empty list leaves the existing views untouched. Each non-empty call adds to
        // imageViews instead of replacing it.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        for (String url : urls) {
            imageViews.add(createImageView(url));
        }
        // ImageSize(size, 0) passes the requested width with a height of zero.
        resourceManager.loadImages(urls, new ImageSize(size, 0), null);

        if (imageViews.size() <= 1) {
            indicator.setVisibility(GONE);
        } else {
            indicator.setVisibility(VISIBLE);
        }
        adapter.setImages(imageViews);
    }


    private ImageLoader.LoadListener loadListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int state) {
            // Any state change reported by the loader clears it.
            resourceManager.clear();
        }

        @Override
        public void onImageLoaded(int id, String uri, Bitmap bitmap) {
            if (bitmap == null) {
                return ;
            }
            // The height is updated before matching, so a bitmap with no matching view can still
            // enlarge the container.
            updateHeight(bitmap.getHeight());
            // Both the returned uri and each tag go through matchKey, so they are compared by the
            // same key.
            uri = UrlUtils.matchKey(uri);
            for(ResizeableImageView v : imageViews){
                String tag = UrlUtils.matchKey(v.getTag().toString());
                if(TextUtils.equals(uri, tag)){
                    v.setImageBitmap(bitmap);
                }
            }
        }
    };


    /**
     * -1 means no image has been measured yet, so the first bitmap of any height is applied.
     */
    private int currentHeight = -1;

    /**
     * Heights only grow: bitmaps 800 px and then 600 px tall leave the pager's parent and this
     * view at 800. The raw bitmap pixel height is applied to both, and MATCH_PARENT-wide params
     * are created where none exist.
     */
    private void updateHeight(int height) {
        if (height > currentHeight) {
            View layout = (View) viewPager.getParent();
            if (layout != null) {
                ViewGroup.LayoutParams parms = layout.getLayoutParams();
                if (parms == null) {
                    parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    parms.height = height;
                }
                layout.setLayoutParams(parms);
            }
            currentHeight = height;
            ViewGroup.LayoutParams parms = getLayoutParams();

            if (parms == null) {
                parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                parms.height = height;
            }

            setLayoutParams(parms);
        }
    }

    static class ImageAdapter extends ImagePagerAdapter {

        public ImageAdapter(ImageLoader imageResolver) {
            super(imageResolver);
        }

        @Override
        public String getImageUrl(int position) {
            return imageViews.get(position).getTag().toString();
        }
    }
}
