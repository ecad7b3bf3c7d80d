/*
 * Shows a schedule page made of a header and a list of journey entries; the header holds a
 * background image, a logo, a calendar icon and a formatted start date. onCreate builds the header
 * and list, then sends a ResourceTreeRequest for treeCode with this page as listener.
 * onProtocolResult copies the result's journeys into items, derives the date text, preloads the
 * header images and posts message 1 to a weak-reference handler, whose showItems call feeds the
 * adapter and stops the list's pull indicators. The header images and date are applied in
 * onBitmapLoaded once the base page reports code 150.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.protocol.datamodle.JourneyInfo;
import net.zenvotro.component.protocol.datamodle.MeetingInfo;
import net.zenvotro.component.protocol.p3xx.ResourceTreeRequest;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class FV_1M02_ListView extends ResourcePageBase implements XListView4Chat.ListLoadListener, ProtocolListener,
        ScheduleListAdapter.ScheduleListener {

    private static final String TAG = FV_1M02_ListView.class.getSimpleName();
    /**
     * Filled by onBitmapLoaded from the URLs saved in onProtocolResult; the calendar icon is a
     * fixed drawable.
     */
    private ImageView bgImage, logoImage, calendarImage;
    private View contentView;
    /**
     * Set to 1 on create and on refresh, and incremented before each load-more request. At 1 or
     * below, showItems replaces the adapter contents; above 1 it appends.
     */
    private int pageIndex = 1;
    /**
     * Compared with pageIndex in showItems to pick a branch.
     */
    private int lastPage = 0;
    private XListView4Chat listView;
    private ScheduleListAdapter adapter;
    private Activity activity = null;

    /**
     * Shared buffer between onProtocolResult, which clears and refills it on each successful
     * response, and showItems, which hands it to the adapter.
     */
    private ArrayList<JourneyInfo> items = null;
    private Handler handler;
    /**
     * Holds the most recently sent request; onProtocolResult reads its result from this field, so
     * sending a new request changes which result is read.
     */
    private ResourceTreeRequest request;
    private MeetingInfo responseData;
    /**
     * Set by onProtocolResult and applied to the header views in onBitmapLoaded.
     */
    private String logoUrl, bgUrl, dateText;
    private TextView dateView;

    // TODO: FIXME: Strange logic
    private void showItems() {
        // Page 1 replaces the adapter contents with items; any later page appends items to what
        // is already shown.
        if (pageIndex <= 1) {
            adapter.setItems(items);
            listView.setPullLoadEnable(false);
        } else if (pageIndex == lastPage) {
            adapter.addItems(items);
            listView.setPullLoadEnable(false);
        } else {
            adapter.addItems(items);
            listView.setPullLoadEnable(false);
        }

        // Both the refresh and the load-more indicators are stopped whichever gesture started the
        // load.
        stopRefreshing();
    }


    @Override
    protected void onBitmapLoaded(int code, String url, Bitmap bitmap) {
        // Only a callback with code 150 updates the header; any other code leaves it unchanged.
        if(code != 150) {
            return;
        }
        // loadBitmap goes through loadImageByUrl, so these read the images preloaded in
        // onProtocolResult.
        bgImage.setImageBitmap(loadBitmap(bgUrl));
        logoImage.setImageBitmap(loadBitmap(logoUrl));
        calendarImage.setImageResource(R.drawable.wincrm_ic_pageicon_1);
        dateView.setText(dateText);
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        this.activity = activity;

        // The header is inflated without a parent and then added as a list header, so it scrolls
        // together with the rows.
        ViewGroup headLayout = (ViewGroup) inflater.inflate(R.layout.wincrm_wgt_cmmn_fv1w02_head_layout, null);
        bgImage = (ImageView) headLayout.findViewById(R.id.item_fv1m02_bg);
        logoImage = (ImageView) headLayout.findViewById(R.id.item_fv1m02_logo);
        calendarImage = (ImageView) headLayout.findViewById(R.id.item_fv1m02_calendar);
        dateView = (TextView)headLayout.findViewById(R.id.item_fv1m01_tt);

        View layout = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_1m02_list_layout, null);
        contentView = layout;
        listView = (XListView4Chat) layout.findViewById(R.id.list);
        listView.addHeaderView(headLayout);

        // 设置导航栏
        this.titleBar = (TitleBarView) layout.findViewById(R.id.title_bar);
        // The handler holds this page only weakly, so a queued message does not keep it reachable;
        // messages arriving after it is collected are dropped.
        this.handler  = new WeakViewHandler(this);
        this.adapter = new ScheduleListAdapter(activity, this);
        listView.setAdapter(this.adapter);

        // Both pull gestures start disabled, and showItems keeps load-more disabled.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        // With a linkage key, ListScrollManager is given this list's touch events under that key.
        if (!TextUtils.isEmpty(linkageKey)) {
            ListScrollManager.getInstance().bindTouchListener(
                    linkageKey, listView
            );
        }

        pageIndex = 1;
        // The message 1 handling calls dismissLoading before showing the items.
        showWaitingDialog();
        requestPage(treeCode, String.valueOf(pageIndex), String.valueOf(20));
    }

    @Override
    public void onLoadFinished() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // Incrementing first means the response is shown with pageIndex above 1, so showItems
        // appends instead of replacing.
        pageIndex++;
        requestPage(treeCode, String.valueOf(pageIndex), String.valueOf(20));
    }

    public void requestPage(String logicPath, String pageNum, String pageSize)

    {
        // A fresh request object is built on each call and replaces the field that
        // onProtocolResult reads from.
        request = new ResourceTreeRequest(activity, "",
                treeCode);

        request.setListener(this);

        request.send(true);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public void onRefresh() {
        // Back to 1 so the next showItems replaces the list contents instead of appending.
        pageIndex = 1;
        requestPage(treeCode, String.valueOf(pageIndex), String.valueOf(20));
    }

    /**
     * Delivers work posted from onProtocolResult to the page through a weak reference.
     */
    private static class WeakViewHandler extends Handler {

        private final WeakReference<FV_1M02_ListView> viewRef;
        
        public WeakViewHandler(FV_1M02_ListView view) {
            viewRef = new WeakReference<FV_1M02_ListView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FV_1M02_ListView view = viewRef.get();
            if (view == null) {
            	return;
            }
            switch (msg.what) {
            // The only message handled; onProtocolResult posts it once items, date text and image
            // preloads are set up.
            case 1:
                view.dismissLoading();
                view.showItems();
                break;
            }
        }
    }

    public Bitmap loadBitmap(String url) {
	    	return loadImageByUrl(url);
    }

	@Override
	protected void onViewReady() {
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onProtocolResult(int flag, ResponseParser rp, String checkCode) {

        // Error 0 means success; -1 shows the no-network toast; any other code is turned into a
        // message through ErrorCodes.
        if (rp.error == 0) {
            responseData = request.getResult();
            // A null result skips every update, including the message to the handler.
            if (responseData != null) {
                logoUrl = responseData.getLogoImgUrl();
                bgUrl = responseData.getImgUrl();
                // Only the first 10 characters are parsed, as yyyy-MM-dd. They are reformatted in
                // English as day, abbreviated month and four-digit year. A missing, shorter or
                // unparsable start leaves the date text empty.
                try {
                    // For a start time whose first 10 characters are yyyy-MM-dd with month 03 and
                    // day 05, the output is "5 Mar" followed by the four-digit year.
                    String date = responseData.getStartTime().substring(0,10);
                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date d = form.parse(date);
                    SimpleDateFormat f2 = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                    dateText = f2.format(d);
                }catch(Exception e)
                {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    dateText = "";
                }

                // The same list is reused across responses: cleared when it exists, created empty
                // otherwise.
                if (items != null) {
                    items.clear();
                } else {
                    items = new ArrayList<JourneyInfo>(0);
                }
                List<JourneyInfo> data = responseData.getJourney();
                if (data != null && data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        items.add(data.get(i));
                    }
                }
                this.setResourceType(ResourceType.notype);
                // Preloaded images are sized to the full screen width and half of it in height,
                // for example 1080 by 540.
                super.setImageWidth(screenWidth);
                super.setImageHeight(screenWidth / 2);
                ArrayList<String> imgUrls = new ArrayList<String>();
                // Only non-empty URLs are preloaded, so a missing logo or background is never
                // requested.
                if(!TextUtils.isEmpty(bgUrl)){

                    imgUrls.add(bgUrl);
                }
                if(!TextUtils.isEmpty(logoUrl))
                {
                    imgUrls.add(logoUrl);
                }
                preloadUrls(imgUrls);
                // Posting to the handler runs showItems on the handler's thread and not inside
                // this callback.
                Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            }
        } else if (rp.error == -1) {
            ToastHelper.showMessage(activity, R.string.load_acvt_no_nw);
        } else {
            String errorMsg = ErrorCodes.getErrorMessage(rp.error);
            ToastHelper.showMessage(activity, errorMsg);
        }
    }

    /**
     * Ends both pull animations and stamps the list with the current time as its refresh time.
     */
    protected void stopRefreshing() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(TimeUtils.formatTime(System.currentTimeMillis()));
    }


}
