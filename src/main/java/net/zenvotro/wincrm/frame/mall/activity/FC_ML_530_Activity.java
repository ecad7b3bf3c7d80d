/*
 * Shows the customer's coupon exchange records in a paged list, 20 per request, and opens the
 * detail screen for a tapped record. onContentReady requests page 1; each successful page is
 * appended to records, handed to the adapter and advances pageIndex, and load-more then asks for
 * pageIndex + 1. Rows show the rule's name, exchange time and used/unused status. Their images
 * come from an in-memory cache or from the shared Universal Image Loader, whose completion
 * listener finds the row view by a tag built from the record number and image URL. Scheduled loads
 * use this activity as a handler token, so onDestroy can cancel them.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.CouponRecord;
import net.zenvotro.component.protocol.p7xx.model.CouponRule;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.api.ExchangeApi;
import net.zenvotro.winbase.util.BitmapUtils;

public class FC_ML_530_Activity extends ResourceDownloaderBaseActivity implements
AdapterView.OnItemClickListener, XListView4Chat.ListLoadListener, ResultCallback<List<CouponRecord>> {

    private XListView4Chat listView;

    private RecordAdapter adapter;

    private ImageLoader imageLoader;

    private ImageSize displayOptions;

    /**
     * Bitmaps keyed by image URL, filled only when a loaded image found its row on screen; the
     * budget is set in onCreate.
     */
    private android.support.v4.util.LruCache<String, Bitmap> memoryCache;

    private Context context;

    private CustomerInfo user;

    /**
     * All pages received so far, in arrival order; the adapter is given this same list after each
     * append.
     */
    private List<CouponRecord> records;

    /**
     * Number of pages received so far. It starts at 0, so the first success makes it 1 and the
     * next load-more asks for page 2. An empty or failed page leaves it unchanged, so a retry asks
     * for the same page again.
     */
    private int pageIndex = 0;

    private void stopListLoading() {
        listView.stopLoadMore();

        listView.stopRefresh();
    }

    /**
     * Only the first page shows the blocking dialog; later pages rely on the list's load-more
     * footer. The page size of 20 matches the full-page test in onSuccess.
     */
    private void loadPage(int pageIdx) {
        if (pageIdx == 1) {
            showWaitingDialog();
        }
        /* open record page */
        ExchangeApi.getExchangeRecords(this, user.getCustomerId(), pageIdx, 20, this);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(final int errCode, final String msg, final String method) {
        new ForegroundTask() {

            @Override
            public void onForeground() {
                dismissLoading();

                // Ends any load-more or refresh spinner so the user can pull again after the
                // error.
                stopListLoading();

                // Prefers the server's message, falling back to a generic request-error text.
                if (!TextUtils.isEmpty(msg)) {
                    ToastHelper.showMessage(FC_ML_530_Activity.this, msg);
                } else {
                    ToastHelper.showMessage(FC_ML_530_Activity.this, R.string.mall_request_error);
                }
            }
        }.start();
    }

    @Override
    public void onSuccess(final List<CouponRecord> record, String method) {
        new ForegroundTask() {

            @Override
            public void onForeground() {
                dismissLoading();

                stopListLoading();
                // An empty page ends paging: the toast says there are no records and load-more is
                // switched off.
                if (record == null || record.isEmpty()) {
                    ToastHelper.showMessage(context,
                            context.getString(R.string.mall_non_integral_record));
                    listView.setPullLoadEnable(false);
                } else {
                    // Load-more stays on only when a full page of 20 entries came back.
                    if (record.size() >= 20) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }

                    records.addAll(record);
                    // The adapter receives the accumulated list, not only the new page.
                    adapter.setItems(records);
                    pageIndex++;
                }
            }
        }.start();
    }

    /**
     * Called by the list when the user pulls for more; requests the page after the last one
     * received.
     */
    @Override
    public void onLoadMore() {
        /* load next page of records */
        loadPage(pageIndex + 1);
    }

    /**
     * Pull-to-refresh is switched off in onCreate.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    protected void onContentReady() {
        dismissLoading();

        loadPage(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.wincrm_acvt_mall_fc_ml_530_layout);
        context = this;

        /* init title bar */
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (XListView4Chat) findViewById(R.id.mall_fcml530_listview);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        listView.setOnItemClickListener(this);
        // The scroll listener pauses the shared loader during flings but not during slow
        // scrolling, and resumes it afterwards.
        listView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, false, true));
        records = new ArrayList<CouponRecord>();
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);

        // Read once here; every request in loadPage uses this customer's ID.
        user = UserManager.getInstance(this).getCurrentUser();

        displayOptions = new ImageSize(getResources().getDimensionPixelSize(
            R.dimen.mall_fcml530_img_width), getResources().getDimensionPixelSize(
            R.dimen.mall_fcml530_img_height));

        // Heap limit in kilobytes; one sixteenth of it becomes the cache budget, so a 256 MB heap
        // gives 262144 KB and a 16384 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 16;

        memoryCache = BitmapUtils.kilobyteCache(cacheSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        memoryCache.evictAll();
        // Clears the pending callbacks this screen posted on the shared main handler, including
        // delayed loads posted by loadImage.
        UtilsThread.getMainHandler().removeCallbacksAndMessages(this);
    }

    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage == null || TextUtils.isEmpty(imageUri)) {
                return;
            }

            // Matches records by URL, then looks up the row by sysNo plus URL, the same tag bind
            // sets. A recycled row has been re-tagged, so an image for a record that scrolled away
            // finds no view and is neither shown nor cached. findViewWithTag returns only the
            // first matching view.
            for (CouponRecord record : records) {
                if (record.getRuleInfo() != null &&
                        imageUri.equals(record.getRuleInfo().getImageUrl())) {
                    ImageView imageView = (ImageView) listView.findViewWithTag(record.getSysNo()
                            + imageUri);
                    if (imageView != null) {
                        imageView.setImageBitmap(loadedImage);
                        memoryCache.put(imageUri, loadedImage);
                    }
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    class RecordAdapter extends ListBaseAdapter<CouponRecord> {

        public RecordAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ItemHolder itemHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.wincrm_item_mall_fc_ml_530_layout, null);
                itemHolder = new ItemHolder();
                itemHolder.image = (ImageView) view.findViewById(R.id.item_mall_fcml530_iv);
                itemHolder.titleView = (TextView) view.findViewById(R.id.item_mall_fcml530_title_v);
                itemHolder.validTimeView = (TextView) view
                        .findViewById(R.id.item_mall_fcml530_vtime_v);
                itemHolder.changeTimeView = (TextView) view
                        .findViewById(R.id.item_mall_fcml530_ctime_v);
                itemHolder.statusView = (TextView) view.findViewById(R.id.item_mall_fcml530_stat_v);
                view.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) view.getTag();
            }

            CouponRecord record = getItem(position);
            itemHolder.bind(record);

            return view;
        }
    }

    class ItemHolder {

        public ImageView image;

        public TextView titleView;

        public TextView validTimeView;

        public TextView changeTimeView;

        public TextView statusView;

        /**
         * Fills the format resource with value, or with the unknown text when value is null or
         * empty.
         */
        private String formatLabel(int string, String value) {
            if (TextUtils.isEmpty(value)) {
                value = getString(R.string.mall_unkown);
            }
            return getString(string, value);
        }

        /**
         * Posts the load 50 ms later with the activity as token, so onDestroy can cancel it; the
         * result arrives in imageLoadingListener, not in this holder.
         */
        private void loadImage(final String imageUri, final ImageSize imageSize) {
            UtilsThread.getMainHandler().postAtTime(new Runnable() {

                @Override
                public void run() {
                    imageLoader.loadImage(imageUri, imageSize, imageLoadingListener);
                }
            }, FC_ML_530_Activity.this, SystemClock.uptimeMillis() + 50);
        }

        /**
         * Writes one record into the row. A missing rule leaves both title and image URL null, so
         * the title falls back to the unknown text and the image is cleared.
         */
        public void bind(CouponRecord record) {
            String title = null, imageUri = null;
            CouponRule rule = record.getRuleInfo();
            if (rule != null) {
                title = rule.getRuleName();
                imageUri = rule.getImageUrl();
            }
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.mall_unkown);
            }

            // Status 0 reads as unused; any other value as used.
            String statusTitle = record.getStatus() == 0 ? getString(R.string.mall_unuse)
                    : getString(R.string.mall_used);

            titleView.setText(title);

            validTimeView.setText(formatLabel(R.string.mall_exchange_validity_time, null));
            changeTimeView.setText(formatLabel(R.string.mall_exchange_change_time,
                    record.getCreateTime()));

            statusView.setText(statusTitle);

            // The view is tagged first. A cache hit sets the bitmap directly, and a miss schedules a load.
            if (!TextUtils.isEmpty(imageUri)) {
                // The tag is set before any load is scheduled, so the listener can find this row
                // when the image arrives.
                image.setTag(record.getSysNo() + imageUri);
                Bitmap bitmap = memoryCache.get(imageUri);
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    loadImage(imageUri, displayOptions);
                }
            } else {
                // Clearing both bitmap and tag stops a recycled row from showing or claiming the
                // previous record's image.
                image.setImageBitmap(null);
                image.setTag("");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Asks the list itself for the item, so the position is resolved by the adapter the list
        // holds rather than by indexing records directly.
        CouponRecord item = (CouponRecord) parent.getItemAtPosition(position);

        Intent intent = new Intent(this, MallExCertiDetailActivity.class);
        intent.putExtra("extra_excerti_record", item);
        NaviEngine.doJumpForward(this, intent);
    }
}
