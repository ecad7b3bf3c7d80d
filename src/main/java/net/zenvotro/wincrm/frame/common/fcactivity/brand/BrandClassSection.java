/*
 * Builds a brand tab grid of four items per row inside the container found in bindBrandLayout,
 * which must be called first because it sets the container that buildBrandRows fills. Each tab is
 * an inflated item tagged with its DataSrcItem, so clicks reach the inherited onClick, while its
 * icon is tagged with the key of the item's image address. Icons are requested through the shared
 * universal image loader. When a bitmap arrives, imageListener looks the key up in the container
 * with findViewWithTag and sets the bitmap on the matching icon.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;

/**
 * 品牌列表布局
 */
public class BrandClassSection extends BrandSectionBase {
    /**
     * Set in bindBrandLayout; rows are added as its direct children, and imageListener searches it
     * by tag for the icon to fill.
     */
    private LinearLayout container;
    private List<ResizeableImageView> imageViews;

    /**
     * One weighted params object is shared by every tab view, so changing it affects all tabs
     * built in the same pass.
     */
    private ViewGroup.MarginLayoutParams itemParams;

    public BrandClassSection(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    /**
     * 构建品牌列表布局
     *
     * @param brands 品牌集合
     */
    private void buildBrandRows(List<DataSrcItem> brands) {
        // Width 0 with weight 1 inside a row whose weightSum is 4 gives each tab exactly a quarter
        // of the row. A last row with only two tabs therefore leaves half the row empty rather
        // than stretching them.
        this.itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        // Vertical padding scales with the screen, for example 1080 / 50 = 21 px above and below
        // the whole grid.
        this.container.setPadding(0, this.screenWidth / 50, 0, this.screenWidth / 50);
        // Row creation relies on the index: tabs 0, 4, 8 and so on each open a new row before
        // being placed.
        for (int i = 0; i < brands.size(); i++) {//遍历所有品牌
            // 每行显示4个品牌tab
            if (i % 4 == 0) {
                //add new row
                LinearLayout row = new LinearLayout(this.activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setPadding(0, 10, 0, 5);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(layoutParams);
                row.setWeightSum(4);
                this.container.addView(row);
            }

            // /初始化品牌集合里每项的title信息
            View brandClassItemV = View.inflate(this.activity, R.layout.wincrm_item_brand_class_layout, null);
            // The DataSrcItem tag is what BrandSectionBase.onClick casts and reads when the tab is
            // tapped.
            brandClassItemV.setTag(brands.get(i));
            brandClassItemV.setOnClickListener(this);

            ImageView brandIconIV = (ImageView) brandClassItemV.findViewById(R.id.brand_tab_icon);
            TextView brandNameTV = (TextView) brandClassItemV.findViewById(R.id.brand_tab_name);

            // The icon carries the same key that imageListener derives from the loaded URI, which
            // is how a finished download finds its view.
            brandIconIV.setTag(ApkInfoUtils.toKey(brands.get(i).itemType));
            ViewGroup.LayoutParams layoutParams = brandIconIV.getLayoutParams();
            // Icons are square at an eighth of the screen width, for example 1080 / 8 = 135 px.
            layoutParams.width = this.screenWidth / 8;
            layoutParams.height = this.screenWidth / 8;
            brandIconIV.setLayoutParams(layoutParams);

            brandNameTV.setText(brands.get(i).itemName);
            brandNameTV.setTextColor(Color.GRAY);

            // The decode target is twice the displayed icon size, a quarter of the screen width,
            // for example 270 by 270 px at width 1080.
            ImageSize defaultImageSize = new ImageSize(this.screenWidth / 4, this.screenWidth / 4);
            // Loading is asynchronous, and the result is delivered to imageListener rather than
            // bound to a view directly.
            this.imageLoader.loadImage(brands.get(i).itemType, defaultImageSize, this.imageListener);
            brandClassItemV.setLayoutParams(this.itemParams);

            //add items to linearlayout /一个行布局最多展示4个项item
            View rowContainer = this.container.getChildAt(i / 4);// 取对应行布局
            if (null != rowContainer) {
                ViewGroup row = (ViewGroup) rowContainer;
                row.addView(brandClassItemV);
            }
        }
    }

    /**
     * 绑定品牌的布局
     *
     * @param rootView 根布局
     * @param brands 品牌集合
     *
     * @return rootView
     */
    public View bindBrandLayout(View rootView, List<DataSrcItem> brands) {
        // Every call resets imageViews and rebuilds from the given brands. Rows already in the
        // container are not removed here.
        this.container = (LinearLayout) rootView.findViewById(R.id.layoutByBrand);
        this.imageViews = new ArrayList<ResizeableImageView>();
        setBrands(brands);
        return rootView;
    }

    /**
     * 提供品牌对象的集合，然后遍历构建所有的品牌布局块
     *
     * @param brands 品牌集合
     */
    private void setBrands(List<DataSrcItem> brands) {
        // An empty brand collection builds nothing and leaves the container untouched.
        if (!CollectionUtils.isCollectionEmpty(brands)) {
            buildBrandRows(brands);
        }
    }

    @Override
    public void onImageLoaded(int reason, String path, Bitmap bitmap) {
        // Results from the resource downloader are matched by comparing the key of the loaded path
        // with the key of each registered view's item image address.
        if (null != bitmap && !this.imageViews.isEmpty()) {
            path = ApkInfoUtils.toKey(path);
            for (ResizeableImageView imageView : this.imageViews) {
                String url = ApkInfoUtils.toKey(((DataSrcItem) imageView.getTag()).itemType);
                if (TextUtils.equals(path, url)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Callback for universal image loader requests. Only completion is handled; start, failure and
     * cancel leave the icon as it is.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (null != loadedImage) {
                if (!TextUtils.isEmpty(imageUri)) {
                    String data = ApkInfoUtils.toKey(imageUri);
                    // findViewWithTag compares tags with equals, so the key string set on the icon
                    // in buildBrandRows matches this freshly computed key.
                    View findView = BrandClassSection.this.container.findViewWithTag(data);
                    if (null != findView) {
                        ((ImageView)findView).setImageBitmap(loadedImage);
                    }
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
}
