/*
 * Lists the scan records for one activity key taken from the intent, under a header showing month
 * and valid point counts fetched from the server. onCreate builds a vertical root layout in code,
 * and initViews adds the title bar, header, DragListView and empty view. initViews then reads the
 * "key" and "value" extras, counts that key's records in ScanRecordDao and loads the first page of
 * 20. If nothing loads, the list is swapped for the header plus an empty message. loadStat asks
 * CrmProtocolManager for the activity info and posts the answer to the main thread to fill the
 * header. DragListView's load-more callback pulls each further page.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.CrmProtocolManager;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.PointCodeInfo;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.scan.ScanRecord;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.frame.article.view.DragListView;

public class FC_ScanRecordDetailsActivity extends GskCommBaseActivity implements DragListView.DragListener {

    private TitleBarView titleBar2;

    private DragListView listView;

    private LinearLayout headerLayout;

    private DetailAdapter adapter;

    private List<ScanRecord> records;

    private ScanRecordDao dataManager;

    /**
     * Next page to query, starting at 1. It rises only when a query returns a non-null list.
     */
    private int page = 1;

    /**
     * Record count for the key, read once in initViews. loadMore stops once this many records are
     * held, and does nothing at all when it is 0.
     */
    private int totalCount = 0;

    private TextView emptyView;

    private TextView statText;

    private String key;

    private String value;

    private LinearLayout rootLayout;

    @Override
    public void onRefresh() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any rows are built, because DetailAdapter inflates its rows with this
        // inflater.
        layoutInflater = LayoutInflater.from(this);
        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundResource(R.color.bg_acvt_gray);
        setContentView(rootLayout);

        initViews();

        setPageInfoWithExtra("FC_SCANRECORDDETAILS_ACTIVITY", null, null,
                getString(R.string.userbehavior_scanqrrecord_details));
    }

    private void initViews() {
        initTitleBar();
        initHeader();
        initListView();
        initEmptyView();
        // The title bar is added first so it sits above the list. showList then puts the header
        // into the list and adds the list below the bar.
        rootLayout.addView(titleBar2);

        showList();
        key = getIntent().getStringExtra("key");
        value = getIntent().getStringExtra("value");
        dataManager = ScanRecordDao.getInstance(hostActivity);
        // Must be set before loadMore runs, since loadMore returns at once while totalCount is 0.
        totalCount = dataManager.countByActivity(key);

        titleBar2.setTitle(value);

        records = new ArrayList<ScanRecord>();
        adapter = new DetailAdapter(records);
        listView.setAdapter(adapter);
        // The first page is fetched directly here, so the empty check below sees its result.
        loadMore();

        // Hit when the key has no records or the first query returned null. The list is removed
        // from the layout and the header and empty text are shown instead.
        if (records == null || records.size() <= 0) {
            showEmpty();
        }

        // Until this request succeeds, the header shows the "xx" placeholders set in initHeader.
        loadStat();
    }

    private void initTitleBar() {
        titleBar2 = new TitleBarView(this);
        titleBar2.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(hostActivity);
            }
        });
    }

    private void initHeader() {
        headerLayout = new LinearLayout(hostActivity);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        headerLayout.setPadding(0, 0, 0, 30);
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        statText = new TextView(hostActivity);
        statText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        statText.setTextSize(18);
        statText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        statText.setTextColor(Color.parseColor("#323232"));
        statText.setBackgroundColor(Color.parseColor("#ffffff"));
        statText.setPadding(30, 50, 30, 50);
        // Both format arguments are "xx" until loadStat fills in the real counts.
        statText.setText(String.format(getString(R.string.scan_code_stat), "xx", "xx"));
        headerLayout.addView(statText);
    }

    private void initListView() {
        listView = new DragListView(this);
        listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        listView.setSelector(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setVerticalScrollBarEnabled(false);
        listView.setDividerHeight(3);
        listView.setPadding(10, 10, 10, 10);
        // Gives DragListView this activity's onRefresh, which does nothing, and onLoadMore, which
        // fetches the next page.
        listView.setDListViewListener(this);
    }

    private void initEmptyView() {
        emptyView = new TextView(hostActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        emptyView.setLayoutParams(params);
        emptyView.setTextSize(18);
        emptyView.setText(getString(R.string.no_scan_records));
        emptyView.setTextColor(Color.parseColor("#F6C38C"));
        emptyView.setGravity(Gravity.CENTER);
    }

    private void showList() {
        // Removing a view that is not a child is a no-op in ViewGroup, so this is harmless on the
        // first call.
        rootLayout.removeView(emptyView);
        listView.addHeaderView(headerLayout);
        rootLayout.addView(listView);
    }

    private void showEmpty() {
        rootLayout.removeView(listView);
        // Adds the header straight to the root, so the counts stay visible without the list.
        rootLayout.addView(headerLayout);
        rootLayout.addView(emptyView);
    }

    private void loadStat() {
        CrmProtocolManager.getInstance(hostActivity).queryActivityInfo(key,
                new BaseRequest.ProtocolListener() {

                    @Override
                    public void onProtocolResult(int errorID, final ResponseParser responseParser,
                            String idekey) {
                        // The text view is updated only inside this runnable, which goes through
                        // the main handler.
                        UtilsThread.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-zero error leaves the header text as it was, so the
                                // placeholders stay.
                                if (responseParser.error == 0) {
                                    PointCodeInfo pointInfo = new PointCodeInfo(
                                            responseParser.content);
                                    statText.setText(String.format(
                                            getString(R.string.scan_code_stat),
                                            pointInfo.getMonthPointNum(),
                                            pointInfo.getValidPointNum()));
                                }
                            }
                        });

                    }
                });
    }

    private boolean loadMore() {
        // Example: with totalCount 45, pages load 20, then 40, then 45 records if the third page
        // holds 5. The next call sees 45 >= 45 and returns false without querying.
        if (totalCount == 0 || records.size() >= totalCount) {
            return false;
        }
        // The query runs between these two calls, so the progress dialog covers only the database
        // read.
        showProgress(R.string.tag_loading);
        List<ScanRecord> newRecords = dataManager.queryByActivityPage(key, page, 20);
        hideProgress();
        // A null page leaves page unchanged and returns false, and the DetailsActivity caller
        // ignores that result.
        if (newRecords != null) {
            page++;
            records.addAll(newRecords);
            adapter.setItems(records);
            return true;
        }
        return false;
    }

    private class DetailAdapter extends BaseListAdapter<ScanRecord> {

        private DetailHolder holder;

        public DetailAdapter(List<ScanRecord> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The holder field is reset on each call and then set from a new holder or from the
            // recycled view's tag.
            holder = null;
            if (convertView == null) {
                holder = new DetailHolder();
                convertView = layoutInflater.inflate(R.layout.item_scan_code_details_layout, null);
                holder.codeView = (TextView) convertView.findViewById(R.id.scan_code);
                holder.timeView = (TextView) convertView.findViewById(R.id.scan_time);
                holder.stateView = (TextView) convertView.findViewById(R.id.scan_verfy_state);
                holder.descView = (TextView) convertView.findViewById(R.id.scan_verfy_desc);
                convertView.setTag(holder);
            } else {
                holder = (DetailHolder) convertView.getTag();
            }

            ScanRecord record = items.get(position);
            // A null record leaves the recycled row showing whatever it held before.
            if (record != null) {
                holder.codeView.setText(TextUtils.isEmpty(record.code) ? getString(R.string.default_null_content)
                        : record.code);
                holder.timeView.setText(TextUtils.isEmpty(record.time) ? getString(R.string.default_null_content)
                        : record.time);
                // An unparsable status is shown as a failed check
                int sts = 1;
                try {
                    // A failed parse is logged and sts stays 1, which lands in the default case.
                    // Example: "0" means verified, "3" means failed and already scanned, "-1"
                    // means in progress with a network error, and "2" or "x" means failed shown in
                    // red.
                    sts = Integer.parseInt(items.get(position).status);
                } catch (Exception e) {
                    Logger.timeTraceError(e);
                }
                switch (sts) {
                case 0:
                    holder.stateView.setText(R.string.scan_code_verify_sucess);
                    holder.stateView.setBackgroundColor(Color.parseColor("#FFB557"));
                    // The description is cleared because a reused row may still hold a previous
                    // failure text.
                    holder.descView.setText("");
                    break;
                case 3:
                    holder.stateView.setText(R.string.scan_code_verify_fail);
                    holder.stateView.setBackgroundColor(Color.parseColor("#D0D0D0"));
                    holder.descView.setText(R.string.scan_code_verify_fail_scaned);
                    break;
                case -1:
                    holder.stateView.setText(R.string.scan_code_verify_ing);
                    holder.stateView.setBackgroundColor(Color.parseColor("#3F85DA"));
                    holder.descView.setText(R.string.scan_code_verify_ing_neterror);
                    break;
                default:
                    holder.stateView.setText(R.string.scan_code_verify_fail);
                    holder.stateView.setBackgroundColor(Color.parseColor("#FF0127"));
                    holder.descView.setText(R.string.mmbr_checkin_fail);
                    break;
                }
            }
            return convertView;
        }

        class DetailHolder {
            private TextView codeView;

            private TextView timeView;

            private TextView stateView;

            private TextView descView;
        }
    }

    @Override
    public void onLoadMore() {
        // Its boolean result is dropped, so reaching the end of the records gives no feedback
        // here.
        loadMore();
    }
}
