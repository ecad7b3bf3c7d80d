/*
 * Lists stored scan records a page at a time from ScanRecordDao, with a load-more row at the end
 * of the list. loadNextPage reads the page at pageIndex, appends it to items and passes the list
 * to ScanRecordAdapter. The first page loads in onCreate, and each tap on the load-more row reads
 * the next one. Each record row shows its code, time and a status image.
 */
package net.zenvotro.wincrm.frame.common.fcactivity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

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
import net.zenvotro.wincrm.R;

public class FC_ScanRecordActivity extends ResourceDownloaderBaseActivity {

    private Activity activity;

    private ListView listView;

    private ScanRecordAdapter adapter;

    private ScanRecordDao scanRecordDao;

    private List<ScanRecord> items;

    /**
     * One-based index of the next page to read. It rises by one after each read that does not
     * return null.
     */
    private int pageIndex = 1;

    private int pageSize = 20;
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
        activity = this;
        titleBar = (TitleBarView)findViewById(R.id.title_bar);
        listView = (ListView)findViewById(R.id.list);
        items = new ArrayList<>();
        adapter = new ScanRecordAdapter(items);
        scanRecordDao = ScanRecordDao.getInstance(activity);
        loadNextPage();
        // Logs the records loaded by the first page.
        Logger.traceArgs("TAG", new String[]{items.toString()});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position items.size() is the load-more row, which exists only when items is not
                // empty. Its progress bar shows during the load and is hidden again here if
                // loadNextPage finds nothing.
                if (position == items.size()) {
                    view.findViewById(R.id.loadmore_progressBar).setVisibility(View.VISIBLE);
                    if (!loadNextPage()) {
                        ToastHelper.showMessage(activity, R.string.no_news_can_load);
                        view.findViewById(R.id.loadmore_progressBar).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private boolean loadNextPage() {
        // Example: the first call reads page 1 with up to 20 rows and leaves pageIndex at 2. Only
        // a null result means there is nothing more. An empty list still advances pageIndex and
        // returns true.
        List<ScanRecord> scanRecords = scanRecordDao.queryByPage(pageIndex, pageSize);
        if (scanRecords != null) {
            pageIndex++;
            addItems(scanRecords);
            adapter.setItems(items);
            return true;
        }
        return false;
    }

    private void addItems(List<ScanRecord> scanRecords) {
        items.addAll(scanRecords);
    }

    private class ScanRecordAdapter extends BaseListAdapter<ScanRecord> {

        public ScanRecordAdapter(List<ScanRecord> items) {
            super(items);
        }

        /**
         * Adds one row for load-more once there is at least one record. With no records it returns
         * the base count, and there is no load-more row.
         */
        @Override
        public int getCount() {
            if(items.size() == 0) {
                return super.getCount();
            } else {
                return items.size() + 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View view;
            if (position == items.size()) {
                // The load-more row is inflated fresh each time with its progress bar hidden. Any
                // redraw after a load therefore also hides the spinner that the click showed.
                view = FC_ScanRecordActivity.this.layoutInflater.inflate(R.layout.wincrm_item_appstore_loadmore_layout, null);
                ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.loadmore_progressBar);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                // A recycled view is reused only when it contains left_content; otherwise a new
                // InfoLayout is built.
                if ( convertView == null || convertView.findViewById(R.id.left_content) == null) {
                    view = new InfoLayout(activity);
                } else {
                    view = convertView;
                }
                 ((InfoLayout)view).setLeftText(items.get(position).code);
                 ((InfoLayout)view).setLeftTime(items.get(position).time);
                 ((InfoLayout)view).setLeftTextColor(Color.GRAY);
                // 0 and -1 get their own images, and every other value, including a status that
                // is not an integer string, gets the "b" image.
                int status = 1;
                try {
                    status = Integer.parseInt(items.get(position).status);
                } catch (NumberFormatException e) {
                    Logger.timeTraceError(e);
                }
                if (status == 0) {
                    ((InfoLayout)view).setRightImageResource(R.drawable.wincrm_bg_cmmn_btn_a_nor);
                } else if ( status == -1) {
                    ((InfoLayout)view).setRightImageResource(R.drawable.wincrm_bg_cmmn_btn_c_nor);
                } else {
                    ((InfoLayout)view).setRightImageResource(R.drawable.wincrm_bg_cmmn_btn_b_nor);
                }
            }
            return view;
        }
    }
}
