/*
 * Shows content items as image rows and loads each item's image asynchronously, keeping decoded
 * bitmaps in a weak map keyed by image URI. getView binds each row through bindItem, which either
 * uses a cached bitmap or tags the image and progress views with the URI and starts a load. The
 * load listener later finds those views by tag, hides the spinner, shows the image and caches the
 * bitmap. Sorting comes straight from the current resource config, and the title bar hook,
 * pre-refresh hook and query filter are left empty or off. onDestroy recycles the cached bitmaps
 * and drops the map, which the listener checks before doing anything.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.ImageFileUtils;

import java.util.Iterator;
import java.util.WeakHashMap;

import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;

public abstract class ContentMgrHoriListActivity extends ContentMgrCore {

    /**
     * Reuses convertView with its ViewHolder, so findViewById runs only when a row is inflated.
     */
    protected BaseAdapter itemAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(
                        net.zenvotro.wincrm.R.layout.wincrm_item_cont_4260_layout, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(net.zenvotro.wincrm.R.id.fc_4260_iv);
                holder.progress = (ProgressBar) convertView.findViewById(net.zenvotro.wincrm.R.id.fc_4260_loading);
                convertView.setTag(holder);
            }

            ContentItem item = items.get(position);
            bindItem(item, holder);

            return convertView;
        }
    };

    protected abstract AdapterView<?> getContentListView();

    /**
     * Weak keys let entries vanish once no strong reference to the key string remains; a miss just
     * leads to a new load.
     */
    private WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();

    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String arg0, View arg1) {
        }

        @Override
        public void onLoadingFailed(final String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
        }

        @Override
        public void onLoadingComplete(final String arg0, View arg1, Bitmap arg2) {
            // Null after onDestroy, so loads finishing later are dropped.
            if (bitmapCache == null) {
                return;
            }
            // Views are matched by tag, so a row rebound to another URI in the meantime is not
            // updated.
            View loadingProgress = getContentListView().findViewWithTag("load:" + arg0);
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.GONE);
            }

            ImageView iv = (ImageView) getContentListView().findViewWithTag(arg0);
            if (iv != null) {
                iv.setImageBitmap(arg2);
            }

            bitmapCache.put(arg0, arg2);
        }

        @Override
        public void onLoadingCancelled(final String arg0, View arg1) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Iterator iter = this.bitmapCache.values().iterator();
        while (iter.hasNext()) {
            Bitmap bitmap = (Bitmap) iter.next();
            bitmap.recycle();
        }

        this.bitmapCache.clear();
        this.bitmapCache = null;
    }

    private void bindItem(ContentItem item, ViewHolder holder) {
        String imageUrl = item.getImageUrl();
        // Clears tags first so a recycled row no longer matches a pending load for its old image.
        holder.image.setTag(null);
        holder.progress.setTag(null);

        if (TextUtils.isEmpty(imageUrl)) {
            holder.progress.setVisibility(View.GONE);
            holder.image.setImageDrawable(item.getIcon());
        } else {
            // The normalized URI serves as cache key, view tag and load URI, so the listener's
            // callback string matches all three.
            String imageUrlKey = ImageFileUtils.toUri(imageUrl);
            if (this.bitmapCache.containsKey(imageUrlKey)) {
                holder.progress.setVisibility(View.GONE);
                holder.image.setImageBitmap(this.bitmapCache.get(imageUrlKey));
            } else {
                holder.progress.setVisibility(View.VISIBLE);
                holder.image.setTag(imageUrlKey);
                holder.progress.setTag("load:" + imageUrlKey);

                com.nostra13.universalimageloader.core.assist.ImageSize imageSize = ImageFileUtils.getImageSize(this.getResources(), holder.image.getWidth(), imageUrl);
                // RGB_565 and power-of-two sampling keep decoded bitmaps smaller; results are also
                // cached on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .build();

                this.imageLoader.loadImage(imageUrlKey, imageSize, options, this.imageLoadListener);
            }
        }
    }

    @Override
    protected String getSortOrder() {
        return this.currentResource.getConfig().getOrderBy();
    }

    @Override
    protected String getSortField() {
        return this.currentResource.getConfig().getSearch();
    }

    /**
     * Sets the list height to one row: 0 with no items, otherwise the height of a fresh first row
     * measured with measure(0, 0), which is UNSPECIFIED in both dimensions.
     */
    protected void fitListHeightToFirstRow() {
        ViewGroup.LayoutParams layParams = getContentListView().getLayoutParams();
        if (this.items.size() == 0) {
            layParams.height = 0;
        } else {
            View itemView = this.itemAdapter.getView(0, null, getContentListView());
            itemView.measure(0, 0);

            layParams.height = itemView.getMeasuredHeight();
        }
    }

    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void onBeforeRefresh() {
    }

    @Override
    protected boolean getQueryFilter() {
        return false;
    }

    static class ViewHolder {
        ImageView image;
        ProgressBar progress;
    }
}
