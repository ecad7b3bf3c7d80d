/*
 * Shows locally stored scan records in a list, twenty per page, with a footer row that loads the
 * next page when tapped. onCreate builds the records list and wraps it in RecordAdapter. It then
 * loads the first page from ScanRecordDao through loadNextPage, and only after that attaches the
 * adapter to the list. Each footer click calls loadNextPage again, which advances pageIndex only
 * when the query returns a non-null list. The adapter adds the footer only when it has records,
 * and shows each record's code and time with one of three right-side images picked from its status
 * text.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.scan.ScanRecord;
import net.zenvotro.component.common.scan.ScanRecordDao;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.widget.InfoLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;

public class FC_ScanRecordActivity extends ResourceDownloaderBaseActivity {

    private ListView listView;

    private RecordAdapter adapter;

    private List<ScanRecord> records;

    private Activity scanActivity;

    /**
     * Next page number to request. It starts at 1 and rises only after a non-null page arrives, so
     * a failed query is retried with the same number.
     */
    private int pageIndex = 1;

    /**
     * Page size passed to every queryByPage call.
     */
    private int pageSize = 20;

    private ScanRecordDao dataLoader;

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.component_acvt_cmmn_fv_1000_list_layout);
        scanActivity = this;
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.list);

        records = new ArrayList<ScanRecord>();
        adapter = new RecordAdapter(records);
        dataLoader = ScanRecordDao.getInstance(scanActivity);
        // The adapter must already exist here, because loadNextPage calls adapter.setItems. The
        // first page is loaded before the adapter is set on the list.
        loadNextPage();
        // Logs the string form of the records after the first load.
        String[] log = { "TAG", records.toString() };
        Logger.timeTraceInMain(log);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The row after the last record is the load-more footer
                if (position == records.size()) {
                    // The footer's progress bar is shown before the query runs. It is hidden here
                    // only when the load fails.
                    arg1.findViewById(R.id.loadmore_progressBar).setVisibility(View.VISIBLE);
                    // An empty but non-null page still counts as success, so it gives no toast.
                    boolean success = loadNextPage();
                    if (!success) {
                        ToastHelper.showMessage(scanActivity, R.string.no_news_can_load);
                        arg1.findViewById(R.id.loadmore_progressBar).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private boolean loadNextPage() {
        // A null result is the only failure case. Any non-null list, even an empty one, is
        // appended and moves the page on.
        List<ScanRecord> tmpRecords = dataLoader.queryByPage(pageIndex, pageSize);
        if (tmpRecords != null) {
            pageIndex++;
            appendRecords(tmpRecords);
            adapter.setItems(records);
            return true;
        }
        return false;
    }

    /**
     * Appends in place with no duplicate check, so the same record returned on two pages shows
     * twice.
     */
    private void appendRecords(List<ScanRecord> tmpRecords) {
        records.addAll(tmpRecords);
    }

    private class RecordAdapter extends BaseListAdapter<ScanRecord> {

        public RecordAdapter(List<ScanRecord> items) {
            super(items);
        }

        @Override
        public int getCount() {
            // One extra row for the load-more footer
            if (items.size() != 0) {
                return items.size() + 1;
            } else {
                // With no records there is no footer row, so an empty list has nothing to tap for
                // more.
                return super.getCount();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // The footer sits at index items.size(). The click handler tests the same position
            // against records.size().
            if (position == items.size()) {
                // The footer is inflated afresh each time with its bar hidden, and convertView is
                // not reused for it. For example, with 20 records getCount is 21 and position 20
                // is the footer.
                view = layoutInflater.inflate(R.layout.wincrm_item_appstore_loadmore_layout, null);
                ((ProgressBar) view.findViewById(R.id.loadmore_progressBar))
                        .setVisibility(View.INVISIBLE);
            } else {
                // convertView is reused only if it holds a left_content view. Otherwise a new
                // InfoLayout is made, so the InfoLayout casts below have a matching view.
                if (convertView != null && convertView.findViewById(R.id.left_content) != null) {
                    view = convertView;
                } else {
                    view = new InfoLayout(scanActivity);
                }
                ((InfoLayout) view).setLeftText(items.get(position).code);
                ((InfoLayout) view).setLeftTime(items.get(position).time);
                ((InfoLayout) view).setLeftTextColor(Color.GRAY);
                // status that is not integer text is shown with the shared third image.
                Integer sts = null;
                try {
                    // "0" gives the a image and "-1" gives the c image. Any other number such as
                    // "7", and also null, which parseInt rejects, falls to the b image.
                    sts = Integer.parseInt(items.get(position).status);
                } catch (NumberFormatException e) {
                    sts = null;
                }
                if (sts != null && 0 == sts) {
                    ((InfoLayout) view).setRightImageResource(R.drawable.wincrm_bg_cmmn_btn_a_nor);
                } else if (sts != null && -1 == sts) {
                    ((InfoLayout) view).setRightImageResource(R.drawable.wincrm_bg_cmmn_btn_c_nor);
                } else {
                    ((InfoLayout) view).setRightImageResource(R.drawable.wincrm_bg_cmmn_btn_b_nor);
                }
            }
            return view;
        }
    }
}
