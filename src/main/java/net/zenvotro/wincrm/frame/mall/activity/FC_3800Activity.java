/*
 * Shows a paged list of mall promotions for the selected city and category, loading 20 at a time
 * through MallApi.queryActivities. A filter view built from the screen's first child resource sits
 * in the list header. loadPage blocks overlapping requests with the loading flag and records the
 * requested page. The result callbacks, moved to the foreground, clear the list for page 1, append
 * for later pages, and commit pageIndex. Thumbnails are keyed by ApkInfoUtils.toKey and read from
 * an LruCache, or fetched by ImageLoader after a short delay; the loader listener finds the target
 * ImageView by that key, so an image lands only on a view still carrying its key. City changes,
 * the filter screen's result and load-more all go through loadPage.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Promotion;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.common.ResourceViewFactory;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.util.BitmapUtils;

import org.json.JSONException;

public class FC_3800Activity extends ResourceDownloaderBaseActivity implements AdapterView.OnItemClickListener,
        XListView4Chat.IXListViewListener, ResultCallback<List<Promotion>>, CityManager.CityChangeListener {

    /**
     * Holds one row's child views. bind fills them from a Promotion and starts a thumb load when
     * the image is not in the cache.
     */
    class ViewHolder {

        public TextView titleView;

        public TextView timeView;

        public ImageView thumbView;

        public TextView shopCountView;

        public ImageView shareView;

        /**
         * The title is rendered as HTML, and a null or empty title clears any text left over from
         * a recycled row.
         */
        public void bind(Promotion promotion, com.nostra13.universalimageloader.core.assist.ImageSize imageSize) {

            if (!TextUtils.isEmpty(promotion.getTitle())) {
                titleView.setText(Html.fromHtml(promotion.getTitle()));
            } else {
                titleView.setText("");
            }

            // only the date part of the times is shown
            String begin = promotion.getBeginTime();
            // Longer values keep their first ten characters: a 19-character time keeps 10, and
            // shorter values are shown whole. getBeginTime and getEndTime must return non-null
            // here, since length() is called on them.
            if (begin.length() > 10) {
                begin = begin.substring(0, 10);
            }

            String end = promotion.getEndTime();
            if (end.length() > 10) {
                end = end.substring(0, 10);
            }
            timeView.setText(getString(R.string.mall_activite_time, begin, end));

            shopCountView.setText(getString(R.string.mall_promotion_shopcount, promotion.getShopNum()));

            Bitmap bitmap = null;
            // The tag is set before any load starts, so imageListener can find this view by key. A
            // cache hit is shown at once. On a miss, the null bitmap clears the image of a
            // recycled row until the load completes.
            if (!TextUtils.isEmpty(promotion.getPromotionImageName())) {

                String imageKey = ApkInfoUtils.toKey(promotion.getPromotionImageName());
                thumbView.setTag(imageKey);

                bitmap = imageCache.get(imageKey);
                if (bitmap == null) {
                    loadThumb(promotion.getPromotionImageName(), imageSize);
                }
            } else {
                // An empty tag stops a row without an image from matching a key it carried before
                // recycling.
                thumbView.setTag("");
            }

            thumbView.setImageBitmap(bitmap);

            // The row's promotion rides on the share icon's tag, so one listener per holder serves
            // whatever promotion the row currently shows.
            shareView.setTag(promotion);
            shareView.setOnClickListener(shareClickListener);

        }

        private void loadThumb(String thumb, com.nostra13.universalimageloader.core.assist.ImageSize size) {

            // The load starts 50 ms later on the UtilsThread queue handler. onDestroy removes
            // the loads this screen left pending there.
            ImageLoadTask task = new ImageLoadTask(FC_3800Activity.this, thumb, size);
            // The activity is passed as the token, which is what lets onDestroy remove just this
            // screen's pending tasks.
            UtilsThread.getQueueHandler().postAtTime(task, FC_3800Activity.this, SystemClock.uptimeMillis() + 50);
        }

        /**
         * Shares the promotion's share text, or its title when the share text is empty, together
         * with its image name, and records a stat event under the title.
         */
        private View.OnClickListener shareClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Promotion p = (Promotion) v.getTag();

                String share = p.getShareInfo();
                if (TextUtils.isEmpty(share)) {
                    share = p.getTitle();
                }

                WinStatUtils.addEvent(thisActivity, "FC_3800_SHARE", p.getTitle());
                MallApi.shareDownloadText(FC_3800Activity.this, share, p.getPromotionImageName());
            }

        };
    }

    /**
     * Static, with a weak reference, so a task waiting on the shared handler does not hold the
     * screen. If the activity is gone when the task runs, the load is dropped.
     */
    static class ImageLoadTask implements Runnable {

        private com.nostra13.universalimageloader.core.assist.ImageSize imageSize;

        private String imageUri;

        private WeakReference<FC_3800Activity> activityRef;

        public ImageLoadTask(FC_3800Activity activity, String uri, com.nostra13.universalimageloader.core.assist.ImageSize size) {
            activityRef = new WeakReference<FC_3800Activity>(activity);
            imageUri = uri;
            imageSize = size;
        }

        @Override
        public void run() {
            FC_3800Activity activity = activityRef.get();
            if (activity != null) {
                activity.loadImage(imageUri, imageSize);
            }
        }
    }

    /**
     * Computes the thumbnail target size once from dimens and passes it to every bind, so
     * ImageLoader loads images sized for the list icon.
     */
    class PromotionAdapter extends ListBaseAdapter<Promotion> {

        protected com.nostra13.universalimageloader.core.assist.ImageSize imageSize;

        public PromotionAdapter(Context context) {
            super(context);

            int imgWidth = getResources().getDimensionPixelSize(R.dimen.mall_prod_list_icon_width);
            int imgHeight = getResources().getDimensionPixelSize(R.dimen.mall_prod_list_icon_height);
            imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(imgWidth, imgHeight);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;
            ViewHolder holder = null;
            // The holder is stored in the row's tag, and recycled rows reuse it instead of looking
            // up their children again.
            if (convertView == null) {
                v = inflater.inflate(R.layout.wincrm_item_mall_fc3800_layout, null);

                holder = new ViewHolder();
                holder.thumbView = (ImageView) v.findViewById(R.id.item_mall_fc3800_imgv);
                holder.timeView = (TextView) v.findViewById(R.id.item_mall_fc3800_time_v);
                holder.titleView = (TextView) v.findViewById(R.id.item_mall_fc3800_titlev);
                holder.shopCountView = (TextView) v.findViewById(R.id.item_mall_fc3800_shopv);
                holder.shareView = (ImageView) v.findViewById(R.id.item_mall_fc3800_share);

                v.setTag(holder);

            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            holder.bind(getItem(position), imageSize);

            return v;
        }

    }

    /**
     * Shared ImageLoader; it also drives PauseOnScrollListener in initListView.
     */
    private ImageLoader imageLoader;

    /**
     * Decoded thumbnails keyed by image key, filled by imageListener and read by ViewHolder.bind;
     * emptied in onDestroy.
     */
    private LruCache<String, Bitmap> imageCache;

    /**
     * Last page committed by onSuccess; onLoadMore asks for the one after it.
     */
    private int pageIndex = 1;

    /**
     * Page of the request in flight. The callbacks read it to choose between replacing and
     * appending the list.
     */
    private int requestPage = pageIndex;

    /**
     * Set by loadPage and cleared by either callback. While it is set, every further loadPage call
     * is ignored, including reloads from a city or filter change.
     */
    private boolean loading = false;

    /**
     * Category sent with each query; "0" is the default, and an empty category from the filter
     * screen also maps back to it.
     */
    private String categoryCode = "0";

    private String promotionArg;

    private XListView4Chat listView;

    private List<Promotion> promotions;

    private CityManager cityManager;

    private PromotionAdapter promotionAdapter;

    private String cityCode;
    /**
     * Filter view built from the first child resource; stays null when there is none or it fails
     * to load.
     */
    private LifecycleCallback filterView;

    private ViewGroup headerView;

    private Activity thisActivity;

    /**
     * A string resource id reused as the request code for the filter screen, matched again in
     * onActivityResult.
     */
    private static final int filterRequestCode = R.string.mall_promotion_filter;

    /**
     * Each callback finds the row's ImageView inside listView by the image key and posts the
     * change through handler. Failure and cancel clear the image, and completion caches the bitmap
     * before showing it.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            if (!TextUtils.isEmpty(imageUri)) {

                String imageKey = ApkInfoUtils.toKey(imageUri);

                final View v = listView.findViewWithTag(imageKey);
                if (v != null) {
                    final ImageView thumbView = (ImageView) v;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            thumbView.setImageBitmap(null);
                        }
                    });
                }
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

            if (!TextUtils.isEmpty(imageUri)) {

                String imageKey = ApkInfoUtils.toKey(imageUri);

                final View v = listView.findViewWithTag(imageKey);
                if (v != null) {
                    final ImageView thumbView = (ImageView) v;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            thumbView.setImageBitmap(null);
                        }
                    });
                }
            }

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

            if (loadedImage != null && !TextUtils.isEmpty(imageUri)) {

                String imageKey = ApkInfoUtils.toKey(imageUri);
                imageCache.put(imageKey, loadedImage);

                final View v = listView.findViewWithTag(imageKey);
                if (v != null) {
                    final ImageView thumbView = (ImageView) v;

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            thumbView.setImageBitmap(loadedImage);
                        }
                    });
                }
            }

        }
    };

    /**
     * Reached from ImageLoadTask once its delay has elapsed.
     */
    private void loadImage(String thumb, com.nostra13.universalimageloader.core.assist.ImageSize size) {

        imageLoader.loadImage(thumb, size, imageListener);
    }

    @Override
    public void onLoadMore() {

        // Asks for the page after the last committed one; dropped if a load is already running.
        loadPage(pageIndex + 1);
    }

    /**
     * Pull-to-refresh is disabled in initListView, so nothing is done here.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Builds the optional filter header from the first child resource, reads the selected city and
     * the TempData string stored under this resource's tree code plus "_arg3", then loads page 1.
     * A failure to load or parse the child resource is only logged, and the list still loads
     * without the header.
     */
    @Override
    protected void onContentReady() {

        dismissLoading();

        int childCount = currentResource.getChildCount();
        if (childCount > 0) {
            TreeItem treeItem;
            try {
                treeItem = TreeItem.getOrLoad(currentResource.getChild(0));
                filterView = ResourceViewFactory.createResourceView(FC_3800Activity.this, treeItem, currentResource);
                if (filterView != null) {
                    headerView.addView(filterView.getContentView(), headerView.getChildCount(),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        cityCode = cityManager.getSelectedCityCode();
        promotionArg = TempData.getString(currentResource.getTreeCode() + "_arg3");

        loadPage(1);
    }

    @Override
    public void onSuccess() {

    }

    /**
     * Error code 720003 empties the list when page 1 was requested, turns load-more off and puts
     * requestPage back to the committed page. Other codes fill an empty message from ErrorCodes.
     * In every case the loading flag is released and a one-button dialog shows the message.
     */
    @Override
    public void onError(final int errorCode, final String message, String requestTag) {

        new ForegroundTask() {

            @Override
            public void onForeground() {

                dismissLoading();
                listView.stopLoadMore();
                String errMsg = message;
                if (errorCode == 720003) {

                    if (TextUtils.isEmpty(message)) {
                        errMsg = message;
                    }

                    if (requestPage == 1) {
                        promotions.clear();
                        promotionAdapter.setItems(promotions);
                    }
                    listView.setPullLoadEnable(false);
                    requestPage = pageIndex;

                } else {

                    if (TextUtils.isEmpty(message)) {
                        errMsg = ErrorCodes.getErrorMessage(errorCode);
                    }
                }

                loading = false;

                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                options.message = errMsg;
                DialogFactory.createOneButtonDialog(FC_3800Activity.this.activity, options);
            }

        }.start();
    }

    @Override
    public void onSuccess(final List<Promotion> promotions, String restTag) {

        new ForegroundTask() {

            @Override
            public void onForeground() {
                dismissLoading();
                listView.stopLoadMore();
                // The list is cleared only for page 1; later pages are appended to it.
                if (requestPage == 1) {
                    FC_3800Activity.this.promotions.clear();
                }
                // The limit of 20 matches the page size in loadPage. Example: a page of 20 items
                // keeps load-more on, 7 items turn it off, and an empty or null page turns it off
                // too.
                if (promotions != null && !promotions.isEmpty()) {
                    FC_3800Activity.this.promotions.addAll(promotions);

                    // a short page means there is nothing more to load
                    if (promotions.size() < 20) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                } else {
                    listView.setPullLoadEnable(false);
                }
                promotionAdapter.setItems(FC_3800Activity.this.promotions);

                // pageIndex moves only on success, so after a failed load-more the next attempt
                // asks for the same page again.
                pageIndex = requestPage;

                // Page 1 results scroll back to the top, for example after a city or filter
                // change.
                if (pageIndex == 1) {
                    listView.setSelection(0);
                }

                loading = false;

                // Checks the merged list, not the page just received, so the no-match dialog
                // appears only when nothing at all is shown.
                if (FC_3800Activity.this.promotions.isEmpty()) {
                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                    options.message = getString(R.string.mall_not_conformed);
                    DialogFactory.createOneButtonDialog(FC_3800Activity.this.activity, options);
                }
            }

        }.start();
    }

    /**
     * A city change reported by CityManager reloads from page 1, unless a load is already running.
     */
    @Override
    public void onCitySelected(City city) {

        cityCode = city.getCode();
        loadPage(1);
    }

    @Override
    public void onCitySelectedWithFlag(City city, boolean isDefaultCity) {

    }

    /**
     * The filter action opens MallPromotionFilterActivity with the current city and category as
     * defaults and waits for its result under filterRequestCode. Null items are ignored.
     */
    @Override
    protected void onUnhandledAction(TreeItem item) {
        if (item != null && item.getAction() != null
                && item.getAction().getExecType() == MenuItem2.ExecType.filter) {

            Intent intent = new Intent(this, MallPromotionFilterActivity.class);
            Bundle bd = new Bundle();
            bd.putString("key_dft_city_code", cityCode);
            bd.putString("key_dft_cate_code", categoryCode);
            intent.putExtra("bundledata", bd);
            NaviEngine.doJumpForwardWithResult(this, intent, filterRequestCode);

        } else if (item != null) {
            super.onUnhandledAction(item);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads page 1 only if the returned city or category differs from the current ones.
        // Example: current category "0" and a result with the same city and an empty category
        // changes nothing, so no request is sent. Other results go to the base class.
        if (resultCode == RESULT_OK && requestCode == filterRequestCode) {

            boolean isNeedRefresh = false;

            String cityCode = data.getStringExtra("key_dft_city_code");

            if (!isSameCity(cityCode)) {
                this.cityCode = cityCode;
                isNeedRefresh = true;
            }
            String categoryCode = data.getStringExtra("key_dft_cate_code");
            if (TextUtils.isEmpty(categoryCode)) {
                categoryCode = "0";
            }

            if (!categoryCode.equals(this.categoryCode)) {
                this.categoryCode = categoryCode;
                isNeedRefresh = true;
            }

            if (isNeedRefresh) {
                setDialogsEnabled(true);
                loadPage(1);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registers with CityManager for city changes; onDestroy removes the listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc3800_layout);

        thisActivity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);

        cityManager = CityManager.getInstance();
        cityManager.addListener(this);

        promotions = new ArrayList<>();

        imageLoader = ImageLoader.getInstance();

        // the cache takes a sixteenth of the available memory, in kilobytes
        imageCache = BitmapUtils.kilobyteCache(
                (int) (Runtime.getRuntime().maxMemory() / 1024 / 16));

        initListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cityManager.removeListener(this);
        // Drops the cached thumbnails together with the screen.
        imageCache.evictAll();
        // This clears the callbacks this screen posted on the shared queue handler: thumb loads
        // still waiting out their delay.
        UtilsThread.getQueueHandler().removeCallbacksAndMessages(this);
    }

    /**
     * Two empty values count as the same city, and an empty value never matches a non-empty one.
     */
    private boolean isSameCity(String city) {

        return TextUtils.isEmpty(city) ? TextUtils.isEmpty(cityCode) : city.equals(cityCode);
    }

    /**
     * Load-more starts disabled and is turned on only by a full page in onSuccess.
     * PauseOnScrollListener pauses ImageLoader during flings but not during normal scrolling. The
     * inflated header is where onContentReady later adds the filter view.
     */
    private void initListView() {

        listView = (XListView4Chat) findViewById(R.id.mall_fc3800_listview);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, false, true));

        headerView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.wincrm_wgt_cmmn_cited_fv1000_layout,
                null);
        listView.addHeaderView(headerView);

        promotionAdapter = new PromotionAdapter(this);
        listView.setAdapter(promotionAdapter);
    }

    /**
     * Only page 1 shows the waiting dialog. Each request asks for 20 items, the size onSuccess
     * compares against to detect the last page.
     */
    private void loadPage(int page) {

        if (!loading) {

            loading = true;

            requestPage = page;

            if (page == 1) {
                showWaitingDialog();
            }

            MallApi.queryActivities(this, categoryCode, cityCode, promotionArg, page, 20, this);

        }
    }

    /**
     * Positions count the header row, so the item is read through the parent. A null item opens
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Promotion p = (Promotion) parent.getItemAtPosition(position);
        if (p != null) {
            Intent intent = new Intent(this, MallPromotionDetailActivity.class);
            intent.putExtra("extra_promotion", p);
            NaviEngine.doJumpForward(this, intent);
        }
    }
}
