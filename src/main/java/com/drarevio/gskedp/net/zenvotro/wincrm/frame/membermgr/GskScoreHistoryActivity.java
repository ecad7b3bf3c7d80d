/*
 * Shows a paged list of score records of one type, with pull-to-refresh and pull-to-load-more.
 * PagedList drives the paging: onRefresh and onLoadMore call into it, and it calls requestPage,
 * which sends the customer id, the type and the page number. Parsed records go back through
 * plist.onPageLoaded. PagedList then reports through notifyDataChanged and onLoadStateChanged, and
 * both post their list updates to the UI thread. The adapter reads its rows directly from
 * historyLoader, so it holds no list of its own.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.util.PagedList;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.e.CustomerActivityRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分明细列表
 */
public class GskScoreHistoryActivity extends GskCommBaseActivity implements PagedList.PagedListCallback,
        XListView4Chat.ListLoadListener{
    private ScoreAdapter adapter;
    private XListView4Chat listView;
    /**
     * Read from the "type" intent extra in onCreate; "2" shows the notice view, and the value is
     * sent with every page request.
     */
    private String historyType;
	
	/**
	 * Created with this activity as its callback; its items are the rows the adapter displays.
	 */
	private PagedList<ScoreRecord> historyLoader = new PagedList<ScoreRecord>(this);

    private void initViews() {
        View tvNotice = findViewById(R.id.tv_notice);
        if("2".equals(historyType)){
            tvNotice.setVisibility(View.VISIBLE);
        }else{
            tvNotice.setVisibility(View.GONE);
        }

        listView = (XListView4Chat) findViewById(R.id.xlist_listview);
        listView.setPullRefreshEnable(true);
        // Load-more starts off and is switched on only through onLoadStateChanged once PagedList
        // reports more pages.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        adapter = new ScoreAdapter();
        listView.setAdapter(adapter);
    }
    
	
	@Override
	public void requestPage(int page, int size, final PagedList plist) {
		showProgress(R.string.tag_loading);
		CustomerInfo mUserInfo = UserManager.getInstance(hostActivity).getCurrentUser();
		CustomerActivityRequest request=new CustomerActivityRequest(this.hostActivity,mUserInfo.getCustomerId(),historyType,page+"");
		request.setListener(new BaseRequest.ProtocolListener() {
			
			@Override
			public void onProtocolResult(int id, ResponseParser response, String tag) {
				hideProgress();
				if(response.error == 0){
					if(!TextUtils.isEmpty(response.content)){
					 JSONObject jobj;
					try {
						jobj = new JSONObject(response.content);
						JSONArray array = jobj.optJSONArray("scoreDetailList");
						 if(array!=null && array.length()>0){
							 List<ScoreRecord> slist = ScoreRecord.parseScoreList(array);
							 plist.onPageLoaded(slist);
						 }
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}
				} else { 
					String tip = ErrorCodes.getErrorMessage(response.error);
                    if(!TextUtils.isEmpty(tip)){
                        ToastHelper.showMessage(hostActivity, tip);
                    }
                }
				
				// Runs whatever the outcome so the refresh and load-more indicators always stop.
				hostActivity.runOnUiThread(new Runnable() {
					public void run() {
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				});
			}
		});
		request.send(true);
	}

    @Override
    public void notifyDataChanged(PagedList plist) {
        hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
    }

    @Override
    public void onLoadStateChanged(final boolean loadable, PagedList pList) {
    	hostActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listView.setPullLoadEnable(loadable);
			}
		});
    }
    
    /**
     * optString turns a missing key into "", so a record never holds null fields; the time is read
     * from the lowercase key "createtime".
     */
    static class ScoreRecord{
    	String detail;
    	String score;
    	String createTime;
    	String color;
    	
    	ScoreRecord(JSONObject jobj){
    		detail = jobj.optString("detail");
    		score = jobj.optString("score");
    		createTime = jobj.optString("createtime");
    		color = jobj.optString("color");
    	}
    	
    	/**
    	 * A null array gives an empty list. If an element fails, the loop ends there, the error is
    	 * logged and the records parsed before it are kept.
    	 */
    	static List<ScoreRecord> parseScoreList(JSONArray array){
    		
    		List<ScoreRecord> slist = new ArrayList<ScoreRecord>();
    		if(array!=null){
    			JSONObject jobj;
        		try {
    				for(int i=0 ; i<array.length() ; i++){
    					jobj = array.getJSONObject(i);
    					ScoreRecord score = new ScoreRecord(jobj);
    					slist.add(score);
    				}
    			} catch (Exception e) {
    				Logger.timeTraceError(e);
    			}
    		}
    		
    		return slist;
    	}
    	
    }
    
    
    public class ScoreViewHolder{
        TextView detailText;// 详情
        TextView scoreText;//积分
        TextView timeText;//时间
    }

    
    public class ScoreAdapter extends BaseAdapter {

		LayoutInflater inflater;

        @SuppressWarnings("ResourceType")
		public ScoreAdapter() {
            inflater = (LayoutInflater) hostActivity.getSystemService("layout_inflater");
        }

        private ArrayList<ScoreRecord> getItems() {
            return historyLoader.getItems();
        }

    	public ScoreRecord getScore(int index) {
    		ArrayList<ScoreRecord> info = getItems();
    		// Returns null when PagedList has no item list yet.
    		return info == null ? null : info.get(index);
    	}

		@Override
		public int getCount() {
			ArrayList<ScoreRecord> info = getItems();
			return info == null ? 0 : info.size();
		}

		@Override
		public Object getItem(int position) {
			return getScore(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScoreViewHolder holder = null;
			// Inflates a row and caches its three TextViews in a holder; a recycled row reuses the
			// holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_885_item_layout, null);
				holder = new ScoreViewHolder();
				holder.detailText = (TextView) convertView.findViewById(R.id.tv_detail);
				holder.scoreText = (TextView) convertView.findViewById(R.id.tv_score);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_createtime);
				convertView.setTag(holder);
			} else {
				holder = (ScoreViewHolder) convertView.getTag();
			}
			ScoreRecord scoreRecord = getScore(position);
			holder.detailText.setText(scoreRecord.detail);
			// The score always gets a leading plus, for example "20" shows as "+20".
			holder.scoreText.setText("+"+scoreRecord.score);
			holder.timeText.setText(scoreRecord.createTime);
			try {
				// If the colour string cannot be parsed, such as an empty one, the error is logged
				// and the text keeps its current colour.
				int color = Color.parseColor(scoreRecord.color);
				holder.scoreText.setTextColor(color);
			} catch (Exception e) {
				Logger.timeTraceError(e);
			}

			return convertView;
		}

	}

    @Override
    public void onLoadMore() {
        historyLoader.loadMore();
    }

    @Override
    public void onRefresh() {
        historyLoader.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsk_activity_score_history);
        // historyType is read before initViews, which uses it for the notice, and before onRefresh
        // sends the first request.
        historyType = getIntent().getStringExtra("type");
        initViews();
        onRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        titleBar.setTitle("积分明细");
    }
}
