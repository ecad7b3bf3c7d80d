/*
 * Runs a page that lists promotion activities near the user's location and routes a tap to the
 * screen that fits each activity's rating. The location comes either at once from the last known
 * fix or, when there is none, from the first LOCATION_UPDATED message after the location service
 * is started. Either way loadAcvtList sends one request, and its main-thread result fills the
 * adapter and then starts loading each item's image. Loaded images, pull-to-refresh and an in-app
 * broadcast that marks an activity as joined all update the list through the adapter. longitude
 * and latitude are kept so that a refresh repeats the last query.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.ItemListHolder;
import net.zenvotro.component.protocol.datamodle.M369AttendAcvt;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.protocol.p3xx.AttendActivityRequest;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class FC_SalesPromotionActivity extends ResourcePageBase {

    private LocalBroadcastManager localBroadcastManager;

    private XListView4Chat listView;
    private View rootView;
    private List<ProdDetail> acvtList;
    private SalesPromotionAdapter adapter;
    private AttendActivityRequest acvtRequest;
    private ImageLoader imageManager;
    /**
     * Set once the first LOCATION_UPDATED message has been handled, so later location updates do
     * not start more loads.
     */
    private boolean locationReceived = false;
    // 经度
    private String longitude;
    // 纬度
    private String latitude;
    
    /**
     * With a cached fix the list loads right away. Otherwise the page waits for locationListener,
     * and the service start is skipped when the helper returns no service class.
     */
    private void loadAcvtListByLocation() {

        Location lastLocation = BaiduMapHelper.getLocation(this.hostActivity);
        if (lastLocation != null) {
            double lon = lastLocation.getLongitude();
            double lat = lastLocation.getLatitude();
            longitude = "" + lon;
            latitude = "" + lat;
            loadAcvtList(longitude, latitude);
        } else {
            MsgCenter.addListener(MsgType.LOCATION_UPDATED, this.locationListener);
            Class serviceClass = BaiduMapHelper.getBdLocationService();
            if (serviceClass != null) {
                Intent locationIntent = new Intent(this.hostActivity, serviceClass);
                this.hostActivity.startService(locationIntent);
            }
        }
    }

    /**
     * Ends both the pull-to-refresh and load-more indicators and stamps the current time as the
     * last refresh time. It runs on every request result and when a refresh is refused for lack of
     * network.
     */
    private void stopListLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(TimeUtils.getCurrentTime());
    }

    private void loadAcvtList(String longitude, String latitude) {
        openPage(this.hostActivity, this.hostActivity.getString(R.string.load_acvt_wait));
        // Each load replaces acvtRequest with a new request. The result runnable reads acvtRequest
        // when it runs, so it takes the activities of whichever request was created last.
        acvtRequest = new AttendActivityRequest();
        UserManager userManager = UserManager.getInstance(AppContext.getContext());
        CustomerInfo customerInfo = userManager.getCurrentUser();
        // When there is no current user, an empty customer id is sent and the request still goes
        // out.
        M369AttendAcvt acvt = new M369AttendAcvt(longitude, latitude,
                customerInfo != null ? customerInfo.getCustomerId() : "");
        acvtRequest.setAttendActivity(acvt);
        acvtRequest.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int tag, ResponseParser resp, String content)
            {
                final int errorCode = resp.error;
                // The protocol callback hands its work to the main thread, because the branches
                // below touch views, toasts and the adapter.
                ThreadUtils.postMain(new Runnable() {

                    @Override
                    public void run() {
                        FC_SalesPromotionActivity.this.dismissLoading();
                        stopListLoading();
                        switch (errorCode) {
                        // -1 shows the no-network message and 0 is success; any other code shows
                        // its mapped message, but only when ErrorCodes has a non-empty one for it.
                        case -1:
                            ToastHelper.showMessage(hostActivity, R.string.load_acvt_no_nw);
                            break;
                        case 0:
                            ItemListHolder itemList = acvtRequest.getActivities();
                            acvtList = itemList.items;
                            // A null or empty result leaves the adapter and its rows unchanged and
                            // shows no toast, although acvtList now refers to the new result.
                            if (acvtList != null && acvtList.size() > 0) {
                                showAcvtList(acvtList);
                                loadAcvtImages(acvtList);
                            }

                            break;
                        default:
                            String hint = ErrorCodes.getErrorMessage(errorCode);
                            if (!TextUtils.isEmpty(hint)) {
                                ToastHelper.showMessage(hostActivity, hint);
                            }
                            break;
                        }
                    }
                });
            }
        });

        acvtRequest.send(true);
    }

    private void showAcvtList(List<ProdDetail> acvtList) {
        // A new adapter is created when the list passed is not the one it holds. Otherwise calls
        // only notify it.
        if (adapter == null || !adapter.holds(acvtList)) {
            adapter = new SalesPromotionAdapter(acvtList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds two parallel lists with one URL and one target size per item at the same index. Each
     * size is screenWidth wide with height 0. It then asks imageManager to load them all, after
     * showing the waiting dialog.
     */
    private void loadAcvtImages(List<ProdDetail> acvtList) {
        showWaitingDialog();
        int size;
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<ImageSize> imageSizesList = new ArrayList<ImageSize>();
        if (!CollectionUtils.isCollectionEmpty(acvtList)) {
            size = acvtList.size();
            for (int i = 0; i < size; i++) {
                urls.add(acvtList.get(i).getImageUrl());
                imageSizesList.add(new ImageSize(screenWidth, 0));
            }
            if (!urls.isEmpty()) {
                imageManager.loadImagesWithOptions(imageSizesList, urls, null);
            }
        }

    }

    /**
     * Any state change of the loader dismisses the loading indicator. Each non-null bitmap
     * triggers a notify, so bindView can fetch it through imageManager.getBitmap.
     */
    ImageLoader.LoadListener imageLoadListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int state) {
            FC_SalesPromotionActivity.this.dismissLoading();
        }

        @Override
        public void onImageLoaded(int state, String url, Bitmap bmp)
        {
            if (bmp != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    
    private class SalesPromotionAdapter extends BaseListAdapter<ProdDetail> {

        public SalesPromotionAdapter(List<ProdDetail> items) {
            super(items);
        }

        /**
         * Compares by reference, not by contents: a different list object counts as not held even
         * if its items are equal.
         */
        private boolean holds(List<ProdDetail> list) {
            return this.items == list;
        }

        /**
         * One holder field is shared by all rows. getView sets it before createItemView or
         * bindView runs, and both methods work on whatever it holds at that moment.
         */
        private SalesPromotionViewHolder holder;

        class SalesPromotionViewHolder {
            private TextView introTextView;

            private ImageView imageView;

            private RelativeLayout backgroundLayout;
        }

        /**
         * Fills the holder that getView has just set with the three views of a freshly inflated
         * row and tags the row with it, so getView must create the holder before calling this.
         */
        private View createItemView() {
            View convertView = FC_SalesPromotionActivity.this.inflater.inflate(R.layout.wincrm_item_acvt_listview_layout, null);
            this.holder.imageView = (ImageView) convertView.findViewById(R.id.attendIV);
            this.holder.introTextView = (TextView) convertView.findViewById(R.id.acvtIntorduceTV);
            this.holder.backgroundLayout = (RelativeLayout) convertView.findViewById(R.id.acvtBgRL);
            convertView.setTag(this.holder);
            return convertView;
        }

        /**
         * The text is the description label, the name, a CRLF line break, the time label and the
         * original price. Rating "1" picks the joined image and any other rating picks the
         * not-joined one. The background changes only when imageManager already returns a bitmap
         * for the item's URL; otherwise the row keeps the background it had.
         */
        private void bindView(int position) {
            StringBuffer sb = new StringBuffer();
            sb.append(FC_SalesPromotionActivity.this.hostActivity.getString(R.string.acvt_content_des));
            sb.append(this.items.get(position).getName()).append("\r\n");
            sb.append(FC_SalesPromotionActivity.this.hostActivity.getString(R.string.acvt_content_time));
            sb.append(this.items.get(position).getOriginalPrice());

            this.holder.introTextView.setText(sb.toString());
            Bitmap bmp0 = imageManager.getBitmap(this.items.get(position).getImageUrl());
            if (this.items.get(position).getRating().equals("1")) {
                this.holder.imageView.setImageResource(R.drawable.wincrm_img_acvt_join);
            } else {
                this.holder.imageView.setImageResource(R.drawable.wincrm_img_acvt_unjoin);
            }
            if (bmp0 != null) {
                BitmapDrawable background0 = new BitmapDrawable(hostActivity.getResources(), bmp0);
                this.holder.backgroundLayout.setBackgroundDrawable(background0);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            this.holder = null;
            // A recycled row brings its holder back through its tag; a new row gets a fresh
            // holder, which createItemView then fills.
            if (convertView != null) {
                this.holder = (SalesPromotionViewHolder) convertView.getTag();
            } else {
                this.holder = new SalesPromotionViewHolder();
                convertView = createItemView();
            }
            bindView(position);
            return convertView;
        }
    }

    protected XListView4Chat.ListLoadListener refreshListener = new XListView4Chat.ListLoadListener() {

        // Left empty because pull-to-load-more is turned off in initViews.
        @Override
        public void onLoadMore() {

        }

        @Override
        public void onRefresh() {
            // With no network the indicators are stopped at once, so the list does not stay in its
            // refresh state. Otherwise the stored coordinates are reused, and these are still null
            // if no location has arrived yet.
            if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
                ToastHelper.showMessage(hostActivity, R.string.load_acvt_no_nw);
                stopListLoading();
                return;
            } else {
                loadAcvtList(longitude, latitude);
            }
        }

    };

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Order matters. initViews inflates rootView and sets listView, and both loadAcvtListByLocation
        // and initItemClickListener use them. loadAcvtListByLocation may start a request at once.
        super.onCreate(activity, savedInstanceState);
        initViews();
        loadAcvtListByLocation();
        initItemClickListener();
        registerRefreshReceiver();
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public View getContentView() {
        // rootView is only set in initViews, so this returns null before onCreate has run.
        return this.rootView;
    }

    private MsgListener locationListener = new MsgListener() {
        @Override
        public void onMessage(Object who, MsgType type, Object... args) {
            switch (type) {
                case LOCATION_UPDATED:
                    // Only the first update is used: the flag is set after that load starts, and
                    // later updates are ignored for the life of the page.
                    if (!locationReceived) {
                        Location lastLocation = BaiduMapHelper.getLocation(hostActivity);
                        longitude = "" + lastLocation.getLongitude();
                        latitude = "" + lastLocation.getLatitude();
                        loadAcvtList(longitude, latitude);
                        locationReceived = true;
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private void registerRefreshReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this.hostActivity);
        IntentFilter filter = new IntentFilter();
        // The action is the package name plus a fixed suffix, the same string refreshReceiver
        // checks. LocalBroadcastManager limits delivery to broadcasts sent within this app's
        // process.
        filter.addAction(this.hostActivity.getPackageName() + ".GSKEDP.ACVTCHANGED");
        this.localBroadcastManager.registerReceiver(this.refreshReceiver, filter);
    }

    private void initViews() {
        rootView = inflater.inflate(R.layout.wincrm_acvt_prod_list_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        listView = (XListView4Chat) rootView.findViewById(R.id.listRefreshXV);
        // Pull-to-load-more is turned off, so only onRefresh in refreshListener does any work. The
        // empty view shows while the list has no rows.
        listView.setXListViewListener(refreshListener);
        listView.setPullLoadEnable(false);
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        // The loader is created here with imageLoadListener, so that loaded images can refresh the
        // adapter.
        this.imageManager = new ImageLoader(this.hostActivity);
        this.imageManager.setListener(this.imageLoadListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration made in onCreate through registerRefreshReceiver.
        this.localBroadcastManager.unregisterReceiver(this.refreshReceiver);
    }

    private void initItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the parent rather than from acvtList. It travels
                // serialized under "acvt" inside the bundle that each route passes on.
                ProdDetail acvtDetail = (ProdDetail) parent.getItemAtPosition(position);
                String type = acvtDetail.getRating();
                Bundle data = new Bundle();
                data.putSerializable("acvt", acvtDetail);
                String treeCode = acvtDetail.getDiscount();
                // Rating "1" opens the tree-code target when getDiscount gives a non-empty code,
                // and otherwise the scan screen if the helper provides one. "0" opens
                // SalesPromotionDetailActivity, "2" shows the not-active dialog, and any other
                // rating does nothing.
                if (type.equals("1")) {
                    // 当有树节点的时候，按照树节点跳转
                    if (!TextUtils.isEmpty(treeCode)) {
                        new NaviTreecodeJump(hostActivity).setExtraBundle(data).doJump(treeCode);
                    } else {
                        Class<?> cls = WinScannerHelper.getSalesPromotionScanAcvivity();
                        if (cls != null) {
                            Intent intent = new Intent(hostActivity, cls);
                            intent.putExtra("bundledata", data);
                            NaviEngine.doJumpForward(hostActivity, intent);
                        }
                    }
                } else if (type.equals("0")) {
                    Intent intent = new Intent(hostActivity, SalesPromotionDetailActivity.class);
                    intent.putExtra("bundledata", data);
                    NaviEngine.doJumpForward(hostActivity, intent);
                    // 活动失效
                } else if (type.equals("2")) {
                    DialogFactory.OneButtonOptions opts = new DialogFactory.OneButtonOptions();
                    opts.message = hostActivity.getString(R.string.acvt_not_active);
                    DialogFactory.createOneButtonDialog(hostActivity, opts);
                }
            }
        });
    }

    @Override
    protected void onViewReady() {
        // Dismisses the loading indicator once the page reports that its view is ready.
        dismissLoading();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the first activity whose code matches the "id" extra with rating "1", which
            // bindView shows as joined, and then refreshes the list. When the last load returned
            // items, this is the list the adapter holds, so showAcvtList only notifies. An id with
            // no match still triggers the refresh.
            if (intent.getAction().equals(
                    hostActivity.getPackageName() + ".GSKEDP.ACVTCHANGED")) {
                String id = intent.getStringExtra("id");
                for (ProdDetail acvt : acvtList) {
                    if (acvt.getCode().equals(id)) {
                        acvt.setRating("1");
                        break;
                    }
                }
                showAcvtList(acvtList);
            }
        }
    };
}
