/*
 * Shows one promotion row per DataSrcItem, with itemId as the title and an image loaded from the
 * URL in itemType. Rows reuse recycled views through a holder kept in the view tag. An image load
 * is skipped when the view already shows the same URL key.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

public class PromotionBrandAdapter extends BaseListAdapter<DataSrcItem> {

    private Activity activity;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Read only when the display options are first built.
     */
    private boolean showDefaultImage = true;

    public PromotionBrandAdapter(Activity context, List<DataSrcItem> data) {
        // The base class keeps the list, and getView reads it back as items.
        super(data);
        activity = context;
        inflater = LayoutInflater.from(activity);
        imageLoader = ImageLoader.getInstance();
    }


    /**
     * Built lazily once and reused for every row.
     */
    private DisplayImageOptions buildDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .resetViewBeforeLoading(true);
            if (showDefaultImage) {
                builder.showImageOnLoading(R.drawable.wincrm_bg_retail_prod_banner);
            }
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        BrandViewHolder holder;
        // A new view is inflated and its children are found once, then the holder is stored as its
        // tag. A recycled view reuses that holder.
        if (v == null) {
            holder = new BrandViewHolder();
            v = inflater.inflate(R.layout.wincrm_item_promotion_brand_layout, null);
            holder.image = (ImageView) v.findViewById(R.id.item_brand_bg);
            holder.title = (TextView) v.findViewById(R.id.item_brand_tv);
            v.setTag(holder);
        } else {
            holder = (BrandViewHolder) v.getTag();
        }
        // Binds on every call, whether the view is new or recycled.
        holder.bind(items.get(position));
        return v;
    }

    private class BrandViewHolder {
        private ImageView image;
        private TextView title;

        public void bind(DataSrcItem item) {
            title.setText(item.itemId);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setAdjustViewBounds(true);
            image.setMaxWidth(ScreenUtils.getScreenWidth(activity));
            image.setMaxHeight(ScreenUtils.getScreenHeight(activity));
            if (!TextUtils.isEmpty(item.itemType)) {
                String tag = ApkInfoUtils.toKey(item.itemType);
                // Loads only when the tag is missing or holds a different URL key, which avoids
                // flicker when the same row is rebound.
                if (image.getTag() == null || !tag.equals(image.getTag().toString())) {
                    image.setTag(tag);
                    // Clears any bitmap left over from the recycled row before the new load
                    // starts.
                    image.setImageBitmap(null);
                    imageLoader.displayImage(item.itemType, image, buildDisplayOptions());
                }
            } else {
                // Resets the tag, stops any pending load and clears the recycled bitmap.
                image.setTag("");
                imageLoader.cancelDisplayTask(image);
                image.setImageBitmap(null);
            }
        }
    }
}
