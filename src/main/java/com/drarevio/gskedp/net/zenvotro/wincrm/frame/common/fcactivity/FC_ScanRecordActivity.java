/*
 * Shows the scan records kept by ScanRecordDao as a list that grows one page at a time. Each page
 * is 20 records. The first page is queried on the UI thread during onCreate. Once records exist,
 * the adapter adds one trailing "load more" row, and tapping it queries the next page. Records,
 * adapter and page counter share one list and must advance together: a page is appended and the
 * counter moved only when the query returned rows. The downloader callbacks are left empty.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.common.fcactivity;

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

/*
 * 扫码记录
 */
public class FC_ScanRecordActivity extends ResourceDownloaderBaseActivity {

	/**
	 * One-based number of the next page to query; it moves forward only after a non-empty page.
	 */
	private int currentPage = 1;
	private int pageSize = 20;
	
	private Activity scanActivity;
	
	private ListView listView;
	private ScanRecordAdapter recordAdapter;
	private List<ScanRecord> records;
	private ScanRecordDao recordLoader;
	
	/**
	 * Appends to the same list object that the adapter was built with, so the adapter and this
	 * activity stay in step.
	 */
	private void appendRecords(List<ScanRecord> records)
	  {
	    this.records.addAll(records);
	  }

	/*
	 * 加载下一页记录，没有更多数据时返回false
	 */
		private boolean loadNextPage()
	  {
	    boolean isLoadMore = false;
	    // Queried synchronously on the calling thread, which is the UI thread both in onCreate and
	    // in the click handler.
	    List<ScanRecord> list = recordLoader.queryByPage(this.currentPage, this.pageSize);
	    // A null or empty page leaves currentPage unchanged and returns false, so the next tap
	    // asks for the same page again.
	    if ((list != null) && (list.size() != 0))
	    {
	      this.currentPage += 1;
	      appendRecords(list);
	      // The adapter is handed the same list again after each append so it refreshes its rows.
	      this.recordAdapter.setItems(this.records);
	      isLoadMore = true;
	    }
		return isLoadMore;
	  }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.component_acvt_cmmn_fv_1000_list_layout);
		this.scanActivity = this;
		
		this.titleBar = ((TitleBarView)findViewById(R.id.title_bar));
		this.listView = ((ListView)findViewById(R.id.list));
		this.records = new ArrayList();
	    this.recordAdapter = new ScanRecordAdapter(this.records);
	    this.recordLoader = ScanRecordDao.getInstance(this.scanActivity);
	    // The first page is loaded before the adapter is attached, so the first layout already
	    // shows it.
	    loadNextPage();
	    this.listView.setAdapter(this.recordAdapter);
	    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	          // The row at index records.size() is the extra "load more" row. For example, with 20
	          // records, position 20 triggers loading and positions 0 to 19 do nothing.
	          if (position == FC_ScanRecordActivity.this.records.size())
	          {
	            view.findViewById(R.id.loadmore_progressBar).setVisibility(View.VISIBLE);
	            // When the next page comes back empty, the spinner is hidden again and a "nothing
	            // more" toast is shown.
	            if (!FC_ScanRecordActivity.this.loadNextPage())
	            {
	              ToastHelper.showMessage(FC_ScanRecordActivity.this.scanActivity, R.string.no_news_can_load);
	              view.findViewById(R.id.loadmore_progressBar).setVisibility(View.INVISIBLE);
	            }
	          }
	        } 
	     });
	}


	/**
	 * Intentionally empty; this screen reads from the local DAO rather than from downloaded
	 * content.
	 */
	@Override
	public void onContentReady() {
		
	}

	@Override
	public void onSuccess() {
		
	}

	/**
	 * List adapter that turns each record into an InfoLayout row and adds the "load more" row
	 * after the last record.
	 */
	private class ScanRecordAdapter extends
			BaseListAdapter<ScanRecord> {
		public ScanRecordAdapter(List<ScanRecord> items) {
			super(items);
		}

		@Override
		public int getCount() {
			// With no records there is no "load more" row, so the count falls back to the base
			// adapter's value.
			if (this.items.size() == 0) {
				return super.getCount();
			} else {
				// 额外一行用于“加载更多”
				return this.items.size() + 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// The "load more" row is inflated fresh each time, with its spinner hidden until the
			// row is tapped.
			if (position == this.items.size()) {
				v = FC_ScanRecordActivity.this.layoutInflater.inflate(
						R.layout.wincrm_item_appstore_loadmore_layout, null);
				((ProgressBar) v.findViewById(R.id.loadmore_progressBar))
						.setVisibility(View.INVISIBLE);
			} else {
				// convertView is reused only when it contains a left_content view. Otherwise a new
				// InfoLayout is built.
				if ((convertView == null)
						|| (convertView.findViewById(R.id.left_content) == null)) {
					v = new InfoLayout(FC_ScanRecordActivity.this.scanActivity);
				} else {
					v = convertView;
				}
				
				((InfoLayout) v)
						.setLeftText(this.items.get(position).code);
				((InfoLayout) v)
				.setLeftTime(this.items.get(position).time);
				((InfoLayout) v).setLeftTextColor(Color.GRAY);
				// a status that is not integer text gets the shared "b" image
				int status = 1;
				try {
					status = Integer.parseInt(this.items.get(position).status);
				} catch (NumberFormatException e) {
					Logger.timeTraceError(e);
				}
				
                // A status of 0 shows image "a", -1 shows image "c", and every other integer, such
                // as 1 or 2, shows image "b".
                if (status == 0 )
                {
                	((InfoLayout)v).setRightImageResource(R.drawable.bg_cmmn_btn_a_nor);
                	
                }else if(status == -1)
                {
                	((InfoLayout)v).setRightImageResource(R.drawable.bg_cmmn_btn_c_nor);
                }else
                {
                	((InfoLayout)v).setRightImageResource(R.drawable.bg_cmmn_btn_b_nor);
                }
			}
			return v;
		}
	}
}
