/*
 * Shows the page item's children in a GridView of columnCount square cells. Each cell shows the
 * child's action_normal image and switches to its action_pressed image while the cell is pressed.
 * onCreate inflates the layout and finds the grid. onViewReady sets the resource type, starts page
 * statistics and asks the base class to load images. The grid gets its adapter on the first
 * onLoadFinished, and later calls refresh it. getLoadingListener overrides the base display
 * options with disk caching, exact stretching and ARGB_8888 bitmaps.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_2200_GridFVView extends ResourcePageBase {

    private View rootView;

    private GridView gridView;

    private GoodsGridAdapter adapter;

    /**
     * Fixed at 2; it sets both the grid's column count and the cell size.
     */
    private int columnCount = 2;

    /**
     * The adapter always uses the action_normal type, whatever type onViewReady stored.
     */
    private void initAdapter() {

        if (hostActivity != null) {
            adapter = new GoodsGridAdapter(pageItem, getImageLoader(), ResourcePaths.ResourceType.action_normal);
            gridView.setNumColumns(columnCount);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

        super.onCreate(activity, savedInstanceState);
        rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_2200_gride_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

        titleBar.setBackBtnVisiable(View.INVISIBLE);
        gridView = (GridView) rootView.findViewById(R.id.vipInfoGV);
    }

    /**
     * The first call creates the adapter and later calls only refresh it, so no adapter exists
     * before the first call.
     */
    @Override
    public void onLoadFinished() {

        if (adapter != null) {

            adapter.notifyDataSetChanged();
        } else {

            initAdapter();
        }
    }

    @Override
    public View getContentView() {

        return rootView;
    }

    @Override
    protected void onViewReady() {

        // Unlike the list page, this builder gets the screen width. The builder is released as
        // soon as the type has been read.
        ResItemViewBuilder builder = new ResItemViewBuilder(pageItem, getScreenWidth());
        setResourceType(builder.getResourceType());
        builder.release();

        startStatPage(pageItem.getTitle().getNameUrl());
        reloadImages();
        loadAllImages();
    }

    public class GoodsGridAdapter extends ResourceListAdapter {

        /**
         * The page item and loader are kept here because the touch handler needs them to find each
         * child's pressed image.
         */
        TreeItem goodsItem;

        ImageLoader downloader;

        GoodsGridAdapter(TreeItem item, ImageLoader downlaoder, ResourcePaths.ResourceType type) {
            super(item, downlaoder, type);
            this.goodsItem = item;
            this.downloader = downlaoder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wincrm_item_cmmn_2200_layout, null);
            }

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.product_image);

            // Cells are square: a 720px screen with 2 columns gives 720 / 2 - 5 = 355px per side.
            int width = getScreenWidth() / columnCount - 5;
            int height = getScreenWidth() / columnCount - 5;

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            imageView.setLayoutParams(layoutParams);

            imageView.setImageBitmap(loadBitmap(position));

            // Down and move show the pressed image, which is looked up by URL from the loader. Up
            // and cancel restore the normal image. Returning true consumes every touch event on
            // the image.
            imageView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:

                        try {
                            String url = downloader.getResourceUrl(TreeItem.getOrLoad(goodsItem.getChildCode(position)),
                                    ResourcePaths.ResourceType.action_pressed);
                            Bitmap bitmap = downloader.getBitmap(url);
                            imageView.setImageBitmap(bitmap);
                        } catch (ContentDao.DaoException e) {
                            Logger.timeTraceError(e);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        imageView.setImageBitmap(loadBitmap(position));
                        break;
                    default:
                        break;
                    }
                    return true;
                }
            });

            return convertView;
        }

    }

    /**
     * Display options for this page's image loads: cached on disk, stretched exactly to the target
     * size, decoded as ARGB_8888 and shown without animation.
     */
    @Override
    protected DisplayImageOptions getLoadingListener() {
        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
        .build();
    }

}
