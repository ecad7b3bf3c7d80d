/*
 * Shows a page's children as a horizontal gallery in which the selected child is drawn at full
 * gallery size and the others smaller, with a strip of thumbnails for the selected child's own
 * children. Selecting a position creates a GalleryItem. It loads that child's tree, then its res
 * images at thumbnail size, and adds each one as a clickable thumbnail. Clicking a thumbnail jumps
 * to the grandchild whose res URL key matches the thumbnail's tag. calculateLayout fills the size
 * fields that getView and the thumbnail code read, and onPause releases the image loaders of the
 * GalleryItems created so far.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ImageLoader.LoadListener;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.widget.GalleryForOne;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.StatusBarUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * 水平滚动大图
 *
 */
public class FV_5200_Gallery extends ResourcePageBase {

    /**
     * The gallery position currently drawn large. It is -1 until the first selection, so before
     * then no cell gets the full size. GalleryItem callbacks compare against it to drop results
     * for positions that are no longer selected.
     */
    private int selectedIndex = -1;

    private View rootView;

    private GalleryAdapter adapter;

    private HorizontalScrollView scrollView;

    private LinearLayout thumbLayout;

    /**
     * Size of the selected gallery cell, assigned together with imageWidth and imageHeight in
     * calculateLayout.
     */
    private int galleryWidth, galleryHeight;

    /**
     * Size of every unselected cell, scaled to keep the selected cell's aspect ratio.
     */
    private int smallWidth, smallHeight;

    /**
     * Thumbnail box. thumbHeight sets each thumbnail's height and is also subtracted from the
     * screen height left for the gallery.
     */
    private int thumbWidth, thumbHeight;

    /**
     * GalleryItems created by selection changes, kept so onPause can release their image loaders.
     */
    private List<GalleryItem> loadedItems;

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            // Acts only when the position really changes, so a repeated callback for the same
            // position starts no second load. notifyDataSetChanged makes getView run again, so the
            // new position gets the large size and the previous one shrinks.
            if (selectedIndex != position) {
                selectedIndex = position;
                adapter.notifyDataSetChanged();
                // Each change creates a fresh GalleryItem that loads the new child's tree and then
                // its thumbnails.
                if (pageItem != null && pageItem.copyChildCodes() != null) {
                    GalleryItem galleryItem = new GalleryItem(selectedIndex);
                    galleryItem.fetchImage();
                    loadedItems.add(galleryItem);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * 图片Adapter
     *
     */
    class GalleryAdapter extends BaseAdapter {

        /**
         * Resolves the child code at this position to a tree item. It returns null, after logging,
         * when the item or its JSON fails to load.
         */
        public TreeItem getResource(int position) {
            TreeItem item = null;
            try {
                item = TreeItem.getOrLoad(pageItem.getChildCode(position));
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

            return item;
        }

        @Override
        public int getCount() {
            return pageItem != null && pageItem.copyChildCodes() != null ? pageItem.copyChildCodes().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getResource(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResizeableImageView imageView;

            // Reuses a recycled cell when one is given; only new cells are inflated and set to
            // CENTER_INSIDE.
            if (convertView == null) {
                imageView = (ResizeableImageView) inflater.inflate(
                        R.layout.wincrm_item_cmmn_fv_5200_gallery, null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView = (ResizeableImageView) convertView;
            }

            // The bitmap is set only when loadActionImage returns one. onBitmapLoaded refreshes
            // the adapter, so the cell is drawn again once images arrive.
            Bitmap bitmap = loadActionImage(getResource(position), resourceType);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);

            Gallery.LayoutParams params;
            // The selected position gets the full gallery size and every other position gets the
            // smaller size from calculateLayout.
            if (position == selectedIndex) {
                params = new Gallery.LayoutParams(galleryWidth, galleryHeight);
            } else {
                params = new Gallery.LayoutParams(smallWidth, smallHeight);
            }

            imageView.setLayoutParams(params);

            return imageView;
        }

    }

    class GalleryItem implements View.OnClickListener, LoadListener, TreeLoader.Listener {

        private TreeItem resource;

        ImageLoader imageLoader;

        private int position;

        /**
         * Resolves the child tree item at this position and records a switch statistic with its
         * tree code. If loading fails, the resource stays null and fetchImage does nothing.
         */
        public GalleryItem(int position) {
            try {
                resource = TreeItem.getOrLoad(pageItem.getChildCode(position));
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            this.position = position;
            if (resource != null) {
                WinStatUtils.addEvent(hostActivity, "FC_5200_Switch", resource.getTreeCode());
            }
        }

        public void fetchImage() {
            if (resource == null) {
                return;
            }
            // Loads the child's tree; onLoaded continues once the loader reports back.
            TreeLoader child = new TreeLoader(hostActivity, resource.getTreeCode());
            child.setListener(this);
            child.startLoad();
        }

        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onImageLoaded(int status, String imageUrl, Bitmap loadedBitmap) {
            // Drops results for a position that has lost the selection. The thumbnail width
            // follows the bitmap's aspect ratio at thumbHeight: a 400 by 300 bitmap with
            // thumbHeight 224 gives 400 * 224 / 300 = 298.67, and adding 0.5 rounds it to 299. The
            // tag holds the key of the image URL so onClick can find the matching grandchild.
            if (selectedIndex == position) {
                ImageView img = new ImageView(hostActivity);
                img.setTag(ApkInfoUtils.toKey(imageUrl));
                img.setImageBitmap(loadedBitmap);
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.setBackgroundResource(R.drawable.wincrm_bg_cmmn_fv_5200_small_img);
                int childWidth = Math
                        .round((float) (loadedBitmap.getWidth() * thumbHeight)
                                / loadedBitmap.getHeight() + 0.5f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childWidth, thumbHeight);
                params.rightMargin = 2;
                params.leftMargin = 2;
                img.setLayoutParams(params);
                img.setOnClickListener(this);
                thumbLayout.addView(img);
            }
        }

        /**
         * Options for thumbnail loads: disk caching, exact stretched scaling, ARGB_8888 bitmaps
         * and a simple displayer.
         */
        protected DisplayImageOptions buildOptions() {
            return new DisplayImageOptions.Builder().cacheOnDisc(true)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        }

        @Override
        public void onLoaded(int status, TreeItem resource) {
            // Continues only on status 0 and while this position is still selected. It stores the
            // loaded tree item and then, inside a ForegroundTask, clears thumbnails left from an
            // earlier selection. It then starts a loader for the item's res images at thumbnail
            // size, which reports each image to onImageLoaded.
            if (status == 0 && position == selectedIndex) {
                this.resource = resource;
                new ForegroundTask() {

                    @Override
                    public void onForeground() {
                        thumbLayout.removeAllViews();
                        imageLoader = new ImageLoader(hostActivity);
                        imageLoader.setListener(GalleryItem.this);
                        com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(thumbWidth, thumbHeight);
                        imageLoader.loadResourceImages(GalleryItem.this.resource, ResourceType.res,
                                size, buildOptions());
                    }

                }.start();
            }
        }

        public void recycle() {
            // The loader exists only if onLoaded got far enough to create one.
            if (imageLoader != null) {
                imageLoader.release();
            }
        }

        @Override
        public void onClick(View v) {
            // Needs a tagged thumbnail and a loader. It walks the selected child's children in
            // order and jumps to the first one whose config res URL has the same key as the tag. A
            // child that fails to load is logged, and its URL stays null.
            if (v.getTag() != null && imageLoader != null) {
                String url = v.getTag().toString();
                for (int i = 0; i < resource.copyChildCodes().size(); i++) {
                    String fv = null;
                    try {
                        fv = TreeItem.getOrLoad(resource.getChildCode(i)).getConfig()
                                .getResUrl();
                    } catch (DaoException e) {
                        Logger.timeTraceError(e);
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }
                    if (url.equals(ApkInfoUtils.toKey(fv))) {
                        NaviTreecodeJump nav = new NaviTreecodeJump(hostActivity);
                        nav.doJump(resource.getChildCode(i));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onBitmapLoaded(int status, String imageUrl, Bitmap loadedBitmap) {
        // Refreshes the gallery for every load status except these two values.
        if ((status != 161)
                && (status != 160)) {
            adapter.notifyDataSetChanged();
        }
    }

    private void calculateLayout() {
        // For a 1080 pixel wide screen: galleryWidth and imageWidth are 980, and the scroll view
        // width is 1070. thumbWidth is (980 - 16) / 4 = 241, and smallWidth is 880.
        int screenWidth = ScreenUtils.getScreenWidth(hostActivity);
        imageWidth = galleryWidth = screenWidth - 100;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView
                .getLayoutParams();
        params.width = screenWidth - 10;

        thumbWidth = (galleryWidth - 16) / 4;
        // thumbHeight is a whole multiple of 112 taken from the number of 145 pixel steps in
        // thumbWidth. With thumbWidth 241, 241 / 145 = 1.66, plus 0.5 is 2.16, which rounds to 2,
        // giving 224.
        thumbHeight = (int) (Math.round(thumbWidth / 145f + 0.5) * 112);

        int screenHeight = ScreenUtils.getScreenHeight(hostActivity);
        int statusbarHeight = StatusBarUtils.getStatusBarHeight(hostActivity);

        // getMeasuredHeight is 0 until the title bar has been measured, so the call from onCreate
        // leaves the title bar out; onViewReady calls this method again.
        int titlewindowHeight = titleBar != null ? titleBar.getMeasuredHeight() : 0;
        // The selected cell gets the height left after the thumbnails, the status bar, the title
        // bar and the scroll view's top and bottom margins.
        imageHeight = galleryHeight = screenHeight - thumbHeight - statusbarHeight
                - titlewindowHeight - params.topMargin - params.bottomMargin;

        smallWidth = screenWidth - 200;
        // Keeps the selected cell's aspect ratio. With galleryHeight 1400, 1400 * 880 / 980 =
        // 1257.14, and adding 0.5 rounds it to 1258.
        smallHeight = (int) Math.round(galleryHeight * smallWidth / (double) galleryWidth
                + 0.5f);
    }

    @Override
    public void onCreate(Activity hostActivity, Bundle savedInstanceState) {
        super.onCreate(hostActivity, savedInstanceState);
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_5200_gallery_layout,
                null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        titleBar.setBackBtnVisiable(View.GONE);
        GalleryForOne gallery = (GalleryForOne) rootView
                .findViewById(R.id.fv_5200_gallery);
        // With fling callbacks off, the Gallery reports a selection only once scrolling settles. A
        // fling therefore does not create a GalleryItem for every cell it passes.
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemSelectedListener(itemSelectedListener);
        adapter = new GalleryAdapter();
        gallery.setAdapter(adapter);

        scrollView = (HorizontalScrollView) rootView
                .findViewById(R.id.fv_5200_scrollView);
        thumbLayout = (LinearLayout) rootView
                .findViewById(R.id.fv_5200_child_img_layout);

        // Reads scrollView's layout params and titleBar, so it must run after both have been
        // looked up.
        calculateLayout();
        loadedItems = new ArrayList<GalleryItem>();
    }

    @Override
    public void onLoadFinished() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the thumbnail loader of every GalleryItem created since onCreate.
        for (GalleryItem item : loadedItems) {
            item.recycle();
        }
    }

    @Override
    protected void onViewReady() {
        // Recomputes the sizes, redraws the gallery with them, and then reloads images through the
        // base class.
        calculateLayout();
        adapter.notifyDataSetChanged();
        reloadImages();
    }
}
