/*
 * Lists favorite resources whose treecodes are kept in a TreecodeDao, rendering them with a title,
 * price or product adapter chosen by channel checks. onCreate picks the adapter and wires the
 * click handler. onContentReady builds header views from the resource's children, then starts
 * LoadFavoritesTask, which loads each tree item off the main thread, preloads icons through the
 * main renderer and hands the items to the adapter. For product lists, background images then load
 * through a separate loader whose listener redraws the list. The adapters pull bitmaps back
 * through loadIcon and loadBackground, and the whole list shows at once because pulls are turned
 * off.
 */
package net.zenvotro.wincrm.frame.newsmsg;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.store.TreecodeDao;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.PriceListAdapter;
import net.zenvotro.wincrm.frame.common.ProductListAdapter;
import net.zenvotro.wincrm.frame.common.ResourceViewFactory;
import net.zenvotro.wincrm.frame.common.TitleListAdapter;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.LifecycleCallback;

import org.json.JSONException;

public class FC_2D10_MyFavorites extends ResourceDownloaderBaseActivity implements
        ProductListAdapter.BackgroundProvider, ProductListAdapter.ProductIconProvider {

    private static final String TAG = FC_2D10_MyFavorites.class.getSimpleName();

    protected XListView4Chat listView;
    private ViewGroup headerContainer;
    private List<LifecycleCallback> pluginViews;
    private ImageSize imageSize;
    /**
     * Separate loader for background images, read back by loadBackground; icons go through the
     * main renderer instead.
     */
    private ImageLoader resourceLoader;
    /**
     * Its concrete type depends on the channel checks made in onCreate, and onPostExecute casts it
     * using the same branch order.
     */
    private BaseAdapter adapter;

    private ImageLoader.LoadListener loaderListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int resType) {
        }

        @Override
        public void onImageLoaded(int resType, String url, Bitmap result) {
            // Only loads reported with resource type 150 trigger a redraw of the list.
            if (resType == 150) {
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public void onSuccess() {
        // Redraws the current rows when the base class reports success.
        adapter.notifyDataSetChanged();
    }

    @Override
    public Bitmap loadIcon(TreeItem file) {
        // Price lists use the right-hand image URL and other lists the main image URL, the same
        // choice the load task made when preloading.
        Bitmap bmp = ChannelChecks.usePriceList() ?
                getMainRenderer().getBitmap(file.getConfig().getRightImageUrl()) :
                getMainRenderer().getBitmap(file.getConfig().getImageUrl());
        return bmp;
    }

    @Override
    public Bitmap loadBackground(TreeItem file) {
        // Returns whatever resourceLoader holds for the background URL; onPostExecute starts those
        // loads for product lists only.
        return resourceLoader.getBitmap(file.getConfig().getBackgroundUrl());
    }


    @Override
    protected void onContentReady() {
        // A child that fails to load is logged and skipped, and the remaining header views are
        // still added.
        int count = currentResource.getChildCount();
        if (count > 0) {
            // Instantiate associated resources.
            List<String> children = currentResource.copyChildCodes();
            pluginViews = new ArrayList<LifecycleCallback>();

            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            for (String child : children) {
                try {
                    TreeItem childResource = TreeItem.getOrLoad(child);
                    LifecycleCallback pluginView = ResourceViewFactory.createResourceView(
                            this, childResource, currentResource);
                    if (pluginView != null) {
                        pluginViews.add(pluginView);
                        headerContainer.addView(pluginView.getContentView(),
                                headerContainer.getChildCount(), param);
                    }
                } catch (DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }

        // Started only after the header views are in place; the task's onPostExecute dismisses the
        // loading dialog.
        new LoadFavoritesTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_cont_fc_4500_layout);
        listView = (XListView4Chat) findViewById(R.id.list);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        headerContainer = (ViewGroup) layoutInflater.inflate(R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);
        listView.addHeaderView(headerContainer);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int idx,
                                    final long id) {
                // A null item ends the tap without navigating.
                final TreeItem itemData = (TreeItem) parent.getItemAtPosition(idx);
                if (itemData == null) {
                    return;
                }
                // For title lists the item opens as a big photo with a normal action type, set on
                // the item object itself before navigation.
                if (ChannelChecks.useTitleList()) {
                    itemData.setFc("FC_SHOW_BIGPHOTO");
                    itemData.getAction().setType(MenuItem2.ItemType.normal);
                }
                NaviEngine iNavi = new NaviEngine(null, itemData, FC_2D10_MyFavorites.this);
                iNavi.doAction();
            }
        });
        // Title list takes precedence over price list when both checks hold. onPostExecute tests
        // them in the same order, and its casts depend on that match.
        if (ChannelChecks.useTitleList()) {
            adapter = new TitleListAdapter(this);
        } else if(ChannelChecks.usePriceList()) {
            adapter = new PriceListAdapter(this, this, this);
        } else {
            adapter = new ProductListAdapter(this, this, FC_2D10_MyFavorites.this);
        }
        listView.setAdapter(adapter);
        // Preload size is a third of the screen width, for example 360 px on a 1080 px screen,
        // with height 0.
        imageSize = new ImageSize(screenWidth / 3, 0);
        resourceLoader = new ImageLoader(this);
        resourceLoader.setListener(loaderListener);
    }

    class LoadFavoritesTask extends AsyncTask<Void, Void, List<TreeItem>> {

        @Override
        protected List<TreeItem> doInBackground(Void... params) {
            // Runs off the main thread. Items that fail to load are logged and left out along with
            // their image URLs, so the two lists stay in step.
            TreecodeDao dao = new TreecodeDao();
            List<String> codes = dao.getAllTreecodes();
            List<TreeItem> items = new ArrayList<TreeItem>();
            ArrayList<String> imageUrls = new ArrayList<String>();
            for (String c : codes) {
                try {
                    TreeItem item = TreeItem.getOrLoad(c);
                    items.add(item);
                    if (ChannelChecks.usePriceList()) {
                        imageUrls.add(item.getConfig().getRightImageUrl());
                    } else {
                        imageUrls.add(item.getConfig().getImageUrl());
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            // Preload the item images.
            getMainRenderer().loadImages(imageUrls, imageSize, null);
            return items;
        }

        @Override
        protected void onPostExecute(List<TreeItem> items) {
            // Dismisses the loading dialog in every case, including an empty list.
            dismissLoading();
            if (ChannelChecks.useTitleList()) {
                ((TitleListAdapter) adapter).setItems(items);
            }else if (ChannelChecks.usePriceList()) {
                ((PriceListAdapter) adapter).setItems(items);
            } else {
                ((ProductListAdapter) adapter).setItems(items);
                // Only product lists fetch backgrounds; empty background URLs are skipped, and the
                // loader's listener redraws the list as images arrive.
                ArrayList<String> urls = new ArrayList<String>();
                for (TreeItem i : items) {
                    if (!TextUtils.isEmpty(i.getConfig().getBackgroundUrl())) {
                        urls.add(i.getConfig().getBackgroundUrl());
                    }
                }
                resourceLoader.loadImages(urls, (ImageSize) null, (DisplayImageOptions) null);
            }
        }
    }
}
