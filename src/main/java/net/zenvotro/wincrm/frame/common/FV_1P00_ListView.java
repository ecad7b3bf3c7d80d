/*
 * onCreate builds the list and its adapter, with this page as both icon and background provider,
 * and sets up a separate ImageLoader for background images. onViewReady takes the resource type
 * from pageItem and sets the image width. It then reloads action images, loads every child with
 * its background URL, starts the background loads and gives the children to the adapter. Both
 * image paths redraw the list when they report flag 150, so rows fill in as icons and backgrounds
 * arrive.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * Lists the children of pageItem. Each row takes its icon from loadActionImage and its background
 * from imageLoader, and tapping a row runs NaviEngine from pageItem to that child.
 */
public class FV_1P00_ListView extends ResourcePageBase implements ProductListAdapter.BackgroundProvider,
        ProductListAdapter.ProductIconProvider {

    private ProductListAdapter listAdapter;
    private View contentView;

    private ImageLoader imageLoader;
    /**
     * Listener for the background loader; only flag 150 redraws the list.
     */
    private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int stateCode) {
        	
        }

        @Override
        public void onImageLoaded(int flag, String url, Bitmap bitmap) {
            if (flag == 150) {
                FV_1P00_ListView.this.listAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onBitmapLoaded(int flag, String key, Bitmap bmp) {
        // Icons loaded through the base page also redraw the list, by way of onLoadFinished.
        if (flag == 150) {
            this.onLoadFinished();
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);

        View layout = this.inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_1p00_list_layout, null);
        this.contentView = layout;

        ListView listView = (ListView) layout.findViewById(R.id.list);
        this.titleBar = (TitleBarView) layout.findViewById(R.id.title_bar);
        listAdapter = new ProductListAdapter(activity, this, this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                TreeItem item = (TreeItem) parent.getItemAtPosition(position);
                NaviEngine engine = new NaviEngine(FV_1P00_ListView.this.pageItem, item, FV_1P00_ListView.this.hostActivity);
                engine.doAction();
            }
        });
        // With a linkage key, ListScrollManager is given this list's touch events under that key.
        if (!TextUtils.isEmpty(linkageKey)) {
            ListScrollManager.getInstance().bindTouchListener(
                    linkageKey, listView
            );
        }
        this.imageLoader = new ImageLoader(this.hostActivity);
        this.imageLoader.setListener(this.imageCallback);
    }

    @Override
    public void onLoadFinished() {
        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public View getContentView() {
        return this.contentView;
    }

    @Override
    protected void onViewReady() {
        // The resource type is read from pageItem through a builder at index 0, which is released
        // once read.
        ResItemViewBuilder builder = new ResItemViewBuilder(this.pageItem, 0);
        this.setResourceType(builder.getResourceType());
        builder.release();
        // image width: a third of the screen
        super.setImageWidth(this.screenWidth / 3);

        // For example, at a screen width of 1080 this sets a 360 px image width before images are
        // reloaded.
        this.reloadImages();
        ArrayList<String> imgUrls = new ArrayList<String>();
        List<TreeItem> child = new ArrayList<TreeItem>();
        // A child that fails to load is logged and left out, so the list can have fewer rows than
        // pageItem has child codes.
        for(String code : this.pageItem.copyChildCodes()){
            try {
                TreeItem item = TreeItem.getOrLoad(code);
                child.add(item);
                // Only non-empty background URLs are requested.
                if(!TextUtils.isEmpty(item.getConfig().getBgImage())) {
                    imgUrls.add(item.getConfig().getBgImage());
                }
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
        // Backgrounds are requested with no size limit and no display options.
        this.imageLoader.loadImages(
                imgUrls, (com.nostra13.universalimageloader.core.assist.ImageSize) null, (DisplayImageOptions) null);
        this.dismissLoading();
        this.listAdapter.setItems(child);
    }

    @Override
    public Bitmap loadIcon(TreeItem item) {
        // Icons come from the base page's action images for the resource type set in onViewReady.
        return this.loadActionImage(item, this.getResourceType());
    }

    @Override
    public Bitmap loadBackground(TreeItem item) {
        // Reads from the background loader; when a background arrives later, imageCallback redraws
        // the list so this is asked again.
        return this.imageLoader.getBitmap(
                item.getConfig().getBgImage());
    }

}
