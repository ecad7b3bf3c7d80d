/*
 * Lays out brand images as a grid with a configurable number of columns inside the container
 * passed to bindGridLayout. buildGrid inflates one resizable image item per brand, registers it in
 * imageViews and collects the image addresses. It then asks the resource downloader to fetch all
 * of them on a background thread. Downloaded bitmaps come back through onImageLoaded, which the
 * base class registers as the downloader listener. They are matched to views by the key of each
 * item's image address.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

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
public class BrandGridSection extends BrandSectionBase {
    private LinearLayout container;
    /**
     * Filled by buildGrid and scanned by onImageLoaded. It is replaced with a new list on each
     * bindGridLayout call.
     */
    protected List<ResizeableImageView> imageViews = null;

    private ViewGroup.MarginLayoutParams itemParams;

    /**
     * Default of two columns, overwritten by bindGridLayout. It is used as a divisor and modulus,
     * so it must be positive.
     */
    private int columns = 2;

    public BrandGridSection(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    private int getPlaceholderRes() {
        return R.drawable.wincrm_bg_retail_home_carousel;
    }

    /**
     * 构建品牌列表布局
     *
     * @param downloadItems 品牌集合
     */
    private void buildGrid(List<DataSrcItem> downloadItems) {
        // Width 0 with weight 1 against a row weightSum of columns gives each cell 1/columns of
        // the row width. A short last row keeps its cells at that width.
        this.itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // Image addresses are gathered here and handed to the downloader in one batch after all
        // views exist.
        final ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < downloadItems.size(); i++) {
            // 每行显示columns个品牌tab
            if (i % this.columns == 0) {
                //add new row
                LinearLayout row = new LinearLayout(this.activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(layoutParams);
                row.setWeightSum(this.columns);
                this.container.addView(row);
            }

            View itemView = View.inflate(this.activity, R.layout.wincrm_item_gride_class_layout, null);
            ResizeableImageView imageView = (ResizeableImageView) itemView.findViewById(R.id.grideTypeIV);
            ImageView typeImage = imageView.getImageView();
            // The placeholder shows until the downloaded bitmap replaces it.
            imageView.setImgLoading(getPlaceholderRes());
            this.imageViews.add(imageView);

            DataSrcItem item = downloadItems.get(i);
            itemView.setTag(item);
            itemView.setOnClickListener(this);

            keys.add(item.itemType);

            // The resizable view also gets the DataSrcItem tag, because onImageLoaded reads
            // itemType from this tag to match incoming bitmaps.
            imageView.setTag(item);

            ViewGroup.LayoutParams layoutParams = typeImage.getLayoutParams();
            // Cells are square at screen width / columns, for example 1080 / 3 = 360 px with three
            // columns.
            layoutParams.width = this.screenWidth / this.columns;
            layoutParams.height = this.screenWidth / this.columns;
            typeImage.setLayoutParams(layoutParams);

            itemView.setLayoutParams(this.itemParams);

            //add items to linearlayout
            View rowContainer = this.container.getChildAt(i / this.columns);// 取对应行布局
            if (null != rowContainer) {
                ViewGroup row = (ViewGroup) rowContainer;
                row.addView(itemView);
            }
        }

        // The batch load runs off the UI thread. Results are delivered through the listener set in
        // the base constructor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                resourceDownloader.loadImages(keys, (ImageSize) null, (DisplayImageOptions) null);
            }
        }).start();
    }

    /**
     * 绑定品牌的布局
     *
     * @param rootView 根布局
     * @param columns 每行的列数
     * @param downloadItems 品牌集合
     *
     * @return rootView
     */
    public View bindGridLayout(View rootView, int columns, List<DataSrcItem> downloadItems) {
        this.container = (LinearLayout) rootView.findViewById(R.id.layoutByBrand);
        // The column count must be set before setBrands builds the grid, since buildGrid reads it.
        this.columns = columns;
        this.imageViews = new ArrayList<ResizeableImageView>();
        setBrands(downloadItems);
        return rootView;
    }

    /**
     * 提供品牌对象的集合，然后遍历构建所有的品牌布局块
     *
     * @param downloadItems 品牌集合
     */
    private void setBrands(List<DataSrcItem> downloadItems) {
        if (!CollectionUtils.isCollectionEmpty(downloadItems)) {
            buildGrid(downloadItems);
        }
    }

    @Override
    public void onImageLoaded(int reason, String path, Bitmap bitmap) {
        // A null bitmap or no registered views ends the call. Otherwise every view whose item key
        // equals the path key receives the bitmap, so duplicate addresses all get filled.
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
}
