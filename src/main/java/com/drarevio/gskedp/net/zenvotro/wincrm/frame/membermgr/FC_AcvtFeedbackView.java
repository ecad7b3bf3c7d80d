/*
 * Shows a list of sales activities under a header that summarises last month, and loads both once
 * the page is ready. onViewReady calls loadFeedbacks. Its request callback stores the parsed
 * items, the raw "feedbacks" JSON array and the "lastmonth" object, then posts message 2 to
 * FeedbackHandler. The handler fills the adapter, toggles the empty text and calls bindInfo for
 * the header. Rows and raw array entries are matched by index, and an MD5 of each opened entry is
 * stored under its activity id so the row's enter icon hides until that entry's content changes.
 * Tapping a row opens a detail screen with request code 1, and onActivityResult copies the
 * returned details back into the tapped item.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity.CouponsInfoActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.AttendFeedbackRequest;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M361ResponseItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.CryptoUtils;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售活动完成情况页面
 */
public class FC_AcvtFeedbackView extends ResourcePageBase implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Holds the page only through a WeakReference, so a queued message does not keep the page
     * alive; once the page has been collected, messages are silently dropped.
     */
    private static class FeedbackHandler extends Handler {
        private final WeakReference<FC_AcvtFeedbackView> viewRef;

        public FeedbackHandler(FC_AcvtFeedbackView view) {
            this.viewRef = new WeakReference<FC_AcvtFeedbackView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FC_AcvtFeedbackView view = this.viewRef.get();

            if (view != null) {
                switch (msg.what) {

                // Message 2 is sent after the feedback request succeeds. By then feedbackItems,
                // feedbackArray and lastMonthObject are already assigned, and the views are
                // updated here on the handler's thread.
                case 2:
                    // A missing or empty list puts a new empty list into the adapter rather than
                    // null, and shows the empty text.
                    if (null == view.feedbackItems || view.feedbackItems.size() == 0) { //设置状态
                        view.feedbackAdapter.setItems(new ArrayList<M361ResponseItem>());
                        view.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        view.emptyView.setVisibility(View.GONE);
                        view.feedbackAdapter.setItems(view.feedbackItems);
                    }
                    // The header is rebound in both branches, so last month's summary appears even
                    // when there are no rows.
                    view.bindInfo(view.lastMonthObject);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Fills the header from the "lastmonth" object. A blank "timerang" falls back to a placeholder
     * string and blank totals fall back to "0". Each "details" entry becomes name, a full-width
     * colon, price and the currency unit, with a blank line between entries. Any exception is
     * logged and leaves the header as far as it got.
     */
    private void bindInfo(JSONObject jsonObject) {
        try {
            String timerang = TextUtils.isEmpty(jsonObject.optString("timerang")) ? hostActivity.getString(
                    R.string.default_null_content) : jsonObject.optString("timerang");
            String totalprice = TextUtils.isEmpty(jsonObject.optString("totalprice")) ? "0" : jsonObject.optString("totalprice");
            String totalscore = TextUtils.isEmpty(jsonObject.optString("totalscore")) ? "0" : jsonObject.optString("totalscore");

            // totalprice and totalscore are substituted by getString itself as format arguments of
            // the resource string.
            pointsView.setText(String.format(hostActivity.getString(R.string.feedback_brief_info, totalprice, totalscore)));
            timeView.setText(hostActivity.getString(R.string.time) + timerang);
            // getJSONArray throws JSONException when "details" is absent, which goes to the catch
            // and leaves the details text as it was.
            JSONArray details = jsonObject.getJSONArray("details");
            if (details != null) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0, y = details.length(); j < y; j++) {
                    JSONObject o = details.getJSONObject(j);
                    sb.append(o.optString("name"));
                    sb.append("：");
                    sb.append(o.optString("price"));
                    sb.append(hostActivity.getString(R.string.yuan));
                    sb.append("\n\n");
                }
                // The details and time views are made visible only when at least one entry was
                // appended; with zero entries they keep their layout visibility.
                if(!TextUtils.isEmpty(sb)) {
                    infosView.setVisibility(View.VISIBLE);
                    timeView.setVisibility(View.VISIBLE);
                    // Cuts the trailing "\n\n" after the last entry, so two entries give one blank
                    // line between them and none at the end.
                    infosView.setText(sb.substring(0, sb.length() - 2).toString());
                }
            }
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
    }

    //获取列表
    private void loadFeedbacks() {
        // Declared final so the listener can read the request's own parsed result.
        final AttendFeedbackRequest request = new AttendFeedbackRequest();
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int i, ResponseParser responseParser, String s) {
                // Runs for every result, success or failure, to pair with showWaitingDialog before
                // send.
                dismissLoading();

                // Only error 0 changes state; on any other result nothing is posted, so the list
                // and header keep what onCreate put there.
                if (responseParser.error == 0) {
                    // The typed items come from the request's parsed result, while feedbackArray
                    // below is parsed again from the same content, and the two must stay in the
                    // same order.
                    feedbackItems = request.getFeedbackResult().feedbacks;

                    try {
                        JSONObject json = new JSONObject(responseParser.content);
                        // The raw "feedbacks" entries are read by the same position as
                        // feedbackItems. Their strings are hashed in bindItem and onItemClick to
                        // track which rows were opened.
                        if (json.has("feedbacks")) {
                            feedbackArray = new JSONArray(json.getString("feedbacks"));
                        }
                        // When "lastmonth" is absent, lastMonthObject keeps its previous value,
                        // which is null on the first load.
                        if (json.has("lastmonth")) {
                            lastMonthObject = json.getJSONObject("lastmonth");
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }


                    // Handing the update to feedbackHandler moves the view work onto the thread
                    // that created it in onCreate.
                    feedbackHandler.sendMessage(feedbackHandler.obtainMessage(2, feedbackItems));
                }
            }
        });

        showWaitingDialog();
        request.send(true);
    }

    /**
     * Created in onCreate, so messages sent from the request callback run on that thread.
     */
    private Handler feedbackHandler;
    private TextView emptyView;
    private ListView feedbackList;
    private FeedbackAdapter feedbackAdapter;
    /**
     * Assigned only by a successful load, and indexed by list position minus the header row.
     */
    private ArrayList<M361ResponseItem> feedbackItems;
    private View contentView;

    private TextView pointsView;
    private TextView infosView;
    private M361ResponseItem selectedItem;
    private TextView timeView;
    /**
     * The "lastmonth" object from the last successful response, read by bindInfo.
     */
    private JSONObject lastMonthObject;
    /**
     * Raw "feedbacks" entries, used only to hash the row at the same index.
     */
    private JSONArray feedbackArray;
    /**
     * Index into feedbackItems of the last tapped row; onActivityResult writes back to this index.
     */
    private int selectedPosition;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a RESULT_OK return from the detail screen launched with request code 1 in
        // onItemClick.
        if (Activity.RESULT_OK == resultCode && requestCode == 1) {
            if(data!=null){
                M361ResponseItem item = (M361ResponseItem) data.getSerializableExtra("acvt_feedback");
                if(item!=null){
                    // Only the details list is copied into the cached item. The adapter is
                    // refreshed even when the extra was missing.
                    feedbackItems.get(selectedPosition).details = item.details;
                }
                feedbackAdapter.setItems(feedbackItems);
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstancedState) {
        super.onCreate(activity, savedInstancedState);

        // Must exist before loadFeedbacks runs from onViewReady, since its callback sends to it.
        feedbackHandler = new FeedbackHandler(this);

        contentView = inflater.inflate(R.layout.acvt_sales_feedback_layout, null);
        titleBar = (TitleBarView) contentView.findViewById(R.id.title_bar);
        feedbackList = (ListView) contentView.findViewById(R.id.listLV);
        emptyView = (TextView) contentView.findViewById(R.id.empty_tv);

        // The header is added before setAdapter and becomes list position 0, which is why
        // onItemClick ignores 0 and subtracts one.
        View headView = inflater.inflate(R.layout.wgt_sales_feedback_head_layout, null);
        feedbackList.addHeaderView(headView);

        pointsView = (TextView) headView.findViewById(R.id.feedback_money_ad_point);
        infosView = (TextView) headView.findViewById(R.id.feedback_infos);
        timeView = (TextView) headView.findViewById(R.id.feedback_infos_time);

        // The adapter starts with whatever feedbackItems holds now; the loaded rows arrive later
        // through setItems in the handler.
        feedbackAdapter = new FeedbackAdapter(feedbackItems);
        feedbackList.setAdapter(feedbackAdapter);
        feedbackList.setOnItemClickListener(this);

        // "---" placeholders stay until a successful load reaches bindInfo.
        pointsView.setText(String.format(hostActivity.getString(R.string.feedback_brief_info, "---", "---")));
        infosView.setText("---");
    }


    @Override
    public void onLoadFinished() {

    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    protected void onViewReady() {
        // Clears any leftover waiting dialog before loadFeedbacks shows its own.
        dismissLoading();
        loadFeedbacks();
    }


    private class FeedbackAdapter extends
            BaseListAdapter<M361ResponseItem> {

        public FeedbackAdapter(List<M361ResponseItem> items) {
            super(items);
        }

        /**
         * Styles a row by position and decides whether its enter icon shows, by comparing a stored
         * hash with the current raw entry.
         */
        private void bindItem(int position, TextView tvName, ImageView btnEnter, ImageView iv_line) {

            // Cycles over four arrow images by position: rows 0, 4 and 8 share the first arrow,
            // and row 5 gets the second.
            switch (position % 4) {
                case 0:
                    iv_line.setImageResource(R.drawable.ic_acvt_feed_arrow0);
                    Drawable dr0 = hostActivity.getResources().getDrawable(R.drawable.ic_acvt_feed_status0);
                    dr0.setBounds(0, 0, dr0.getMinimumWidth(), dr0.getMinimumHeight());
                    break;
                case 1:
                    iv_line.setImageResource(R.drawable.ic_acvt_feed_arrow1);
                    Drawable dr1 = hostActivity.getResources().getDrawable(R.drawable.ic_acvt_feed_status1);
                    dr1.setBounds(0, 0, dr1.getMinimumWidth(), dr1.getMinimumHeight());
                    break;
                case 2:
                    iv_line.setImageResource(R.drawable.ic_acvt_feed_arrow2);
                    Drawable dr2 = hostActivity.getResources().getDrawable(R.drawable.ic_acvt_feed_status2);
                    dr2.setBounds(0, 0, dr2.getMinimumWidth(), dr2.getMinimumHeight());
                    break;
                case 3:
                    iv_line.setImageResource(R.drawable.ic_acvt_feed_arrow3);
                    Drawable dr3 = hostActivity.getResources().getDrawable(R.drawable.ic_acvt_feed_status3);
                    dr3.setBounds(0, 0, dr3.getMinimumWidth(), dr3.getMinimumHeight());
                    break;
                default:
                    break;
            }
            tvName.setText(items.get(position).activename);
            // Returns null when this activity has never been opened, which keeps the icon visible.
            String storedHash = PreferenceStore.getString(hostActivity, items.get(position).activeid);
            String feedbackJson = null;
            try {
                // An index past the end of feedbackArray throws JSONException; it is logged and
                // feedbackJson stays null.
                feedbackJson = feedbackArray.getString(position);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            // Hides the icon only when the stored hash equals the MD5 of the current raw entry. If
            // the server changes that entry, the hashes differ and the icon shows again.
            if (storedHash != null && storedHash.equals(BaseRequest.md5(feedbackJson))) {
                btnEnter.setVisibility(View.INVISIBLE);
            } else {
                btnEnter.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so bindItem sets the icon's visibility in both directions to
            // clear state left by an earlier row.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_sales_acvt_feedback_layout, null);
            }

            bindItem(position, (TextView) findViewCached(convertView, R.id.acvt_name_titleTV),(ImageView) findViewCached(convertView, R.id.icon_nod),
                     (ImageView)findViewCached(convertView, R.id.arrowsIV));
            return convertView;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view.
        if (position == 0) {
            return;
        }
        selectedPosition = position - 1;
        selectedItem = feedbackItems.get(selectedPosition);

        Intent intent;
        // An actcode starting with "NEW_USER" opens the coupons screen; a null or any other code
        // opens the feedback result screen.
        if (selectedItem.actcode != null && selectedItem.actcode.startsWith("NEW_USER")) {
            intent = new Intent(hostActivity, CouponsInfoActivity.class);
        } else {
            intent = new Intent(hostActivity, FC_AcvtFeedbackResultActivity.class);
        }

        //记录点击的item
        String feedbackJson = null;
        try {
            feedbackJson = feedbackArray.getString(selectedPosition);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        // Records the hash before navigating, so the row's icon is hidden the next time the list
        // redraws.
        PreferenceStore.putString(hostActivity, feedbackItems.get(selectedPosition).activeid, BaseRequest.md5(feedbackJson));

        intent.putExtra("acvt_feedback", selectedItem);
        // Request code 1 is what onActivityResult checks for.
        NaviEngine.doJumpForwardWithResult(hostActivity, intent, 1);

        WinStatUtils.addEvent(hostActivity, "FC_SalesActivitiesFeedbackItemClick", hostActivity.getString(R.string
                .FC_AcvtFeedbackClick));
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Picks one of four background colours by position % 4; the position here counts the
        // header row too.
        switch (position % 4) {
            case 0:
                view.setBackgroundColor(hostActivity.getResources().getColor(R.color.acvt_feedback_1_txt_color));
                break;
            case 1:
                view.setBackgroundColor(hostActivity.getResources().getColor(R.color.acvt_feedback_2_txt_color));
                break;
            case 2:
                view.setBackgroundColor(hostActivity.getResources().getColor(R.color.acvt_feedback_3_txt_color));
                break;
            case 3:
                view.setBackgroundColor(hostActivity.getResources().getColor(R.color.acvt_feedback_4_txt_color));
                break;
            default:
                break;
        }
    }

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
