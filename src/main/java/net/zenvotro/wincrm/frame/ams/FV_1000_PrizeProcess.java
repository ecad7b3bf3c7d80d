/*
 * Shows the child items of the page's tree item as a list and keeps a per-item integer state in
 * the "states" preferences, keyed by item title, plus "maxCount" for the furthest lit position.
 * onCreate builds the views, the item list and the adapter, then registers a receiver. The
 * receiver matches broadcast tags against item URLs, stores state 2 and moves the current and
 * maximum indexes. onViewReady reloads the items and applies download-database results and stored
 * states. Row clicks store state 3 and navigate through NaviEngine, and two buttons scroll the
 * list.
 */
package net.zenvotro.wincrm.frame.ams;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.common.ResourceTask;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * 奖品列表布局
 */
public class FV_1000_PrizeProcess extends ResourcePageBase implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = FV_1000_PrizeProcess.class.getSimpleName();

	private View rootView;
	private ListView prizeListView;
	/**
	 * One task per child item that loaded, in child-code order. Each task's progress carries the
	 * same state value that is stored in preferences.
	 */
	private List<ResourceTask> prizeItems;

	private PrizeListAdapter prizeAdapter;
	private DownloadDatabase downloadManager;

	private Activity hostActivity;

	//获取最大值
	private int maxIndex = 0;

	//获取当前点亮的长度
	private int currentIndex = 0;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private ImageView newToCurrentButton;
	private ImageView newToTopButton;
	/**
	 * Guards registration so that onCreate followed by onResume registers once, and onPause
	 * unregisters only what was registered.
	 */
	private boolean receiverRegistered = false;
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			try {
				if (DownloadActions.getNewsFilterAction().equals(action)) {
					String tags = intent.getStringExtra("tags");// 标签结合
					if (!TextUtils.isEmpty(tags)) {
						// Tags are split on '|', so "a|b" gives two tags, and every item whose URL
						// equals a tag is updated.
						String[] tagArray = tags.split("\\|");
						for (String tag : tagArray) {
							for (int i = 0; i < prizeItems.size(); i++) {
								ResourceTask prizeItem = prizeItems.get(i);
									 
								if (tag.equals(prizeItem.getUrl())) {
									// Only an item whose stored state is still 0 moves
									// currentIndex, and maxIndex only grows. For example, with
									// maxIndex at 3, a match at index 5 sets both indexes to 5 and
									// stores 5. A later match at index 2 sets currentIndex to 2
									// but leaves maxIndex at 5.
									if (preferences.getInt(prizeItem.getTitle(), 0) == 0) {
										currentIndex = i;
										if (maxIndex < currentIndex) {
											maxIndex = currentIndex;
											preferencesEditor.putInt("maxCount", maxIndex);
											preferencesEditor.commit();
											prizeAdapter.setDimFromPosition(maxIndex);
										}
									}

									// State 2 is stored for every matched item, even one already
									// at a higher state.
									preferencesEditor.putInt(prizeItem.getTitle(), 2);
									preferencesEditor.commit();
									markDownloadedItems();
									restoreItemStates();
									// This runs after restoreItemStates so the current item
									// shows 1 instead of its stored value.
									prizeItems.get(currentIndex).setProgress(1);
									prizeAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any exception is logged and the rest of the broadcast is dropped.
				Logger.timeTraceArgs(TAG, ex.getMessage());
			}
		}
	};

	/**
	 * For each item with a URL, looks up download records by that tag, using the page config's
	 * sort order when one exists. Any record found sets progress and stored state 2, unless the
	 * stored state is 3. The method then scrolls the list near currentIndex.
	 */
	private void markDownloadedItems() {
		for (int i = 0; i < prizeItems.size(); i++) {
			ResourceTask task = prizeItems.get(i);
			String tag = task.getUrl();
			String title = task.getTitle();
			int state = preferences.getInt(title, 0);
			if (!TextUtils.isEmpty(tag)) {
				String orderBy = null;
				if (pageItem != null)
				{
					if (pageItem.getConfig() != null)
					{
						orderBy = pageItem.getConfig().getOrderBy();
					}
				}
				Cursor cursor = downloadManager.queryByTag(tag, false, null, null, orderBy);
				if (cursor != null) {
					try {
						if (cursor.getCount() != 0 && state != 3) {
							task.setProgress(2);
							preferencesEditor.putInt(title, 2);
							preferencesEditor.commit();
						}
					} catch (Exception ex) {
						Logger.timeTraceArgs(TAG, ex.getMessage());
					} finally {
						// The finally block closes the cursor even when reading its count throws.
						cursor.close();
					}
				}
			}
		}

		// The two steps together select two rows above currentIndex, or one row when currentIndex
		// is 1. For example, currentIndex 5 selects 4 and then 3, ending on row 3. currentIndex 0
		// does not scroll.
		if (currentIndex > 0) {

			prizeListView.setSelection(currentIndex - 1);

		}

		if (currentIndex - 1 > 0) {

			prizeListView.setSelection(currentIndex - 2);

		}
	}

	/**
	 * Copies only non-zero stored states, so a task whose stored state is 0 keeps its in-memory
	 * progress.
	 */
	private void restoreItemStates() {

		for (ResourceTask task : prizeItems) {
			if (preferences.getInt(task.getTitle(), 0) != 0) {
				task.setProgress(preferences.getInt(task.getTitle(), 0));
			}
		}
	}

	/**
	 * Builds a new list from the child codes. A child that fails to load is logged and skipped, so
	 * the list can be shorter than the child-code count.
	 */
	private List<ResourceTask> loadIcon(TreeItem pageItem) {
		List<ResourceTask> prizeItems = new ArrayList<ResourceTask>();
		if (pageItem != null) {
			for (int i = 0; i < pageItem.copyChildCodes().size(); i++) {

				ResourceTask task = new ResourceTask();
                
				String curCode = pageItem.getChildCode(i);
				try {
					TreeItem curItem = TreeItem.getOrLoad(curCode);
					task.setResource(curItem);
					String calendar = null;
					{
						{
                    calendar = curItem.getConfig().getResUrl();
					}
					}
					// Drops two characters from each end of the resource URL, so a 10-character
					// value keeps its middle 6.
					if (calendar != null && calendar.length() > 2) {
						calendar = calendar.substring(2, calendar.length() - 2);
					}
					String title = curItem.getConfig().getName();
					if (title != null) {
						task.setTitle(title);
					}
					task.setUrl(calendar);
					// New tasks start at 0 until stored or download states are applied.
					task.setProgress(0);

					prizeItems.add(task);
				} catch (ContentDao.DaoException e) {
					Logger.timeTraceError(e);
				} catch (JSONException e) {
					Logger.timeTraceError(e);
				}
			}
		}
		return prizeItems;
	}


	/**
	 * Inflates the list layout and makes both jump buttons square at a fifth of the screen width,
	 * for example 216 px on a 1080 px screen.
	 */
	private void initViews() {
		rootView = inflater
				.inflate(R.layout.component_acvt_cmmn_fv_1000_list_layout, null);
		rootView.setBackgroundResource(R.drawable.wincrm_bg_ams_prize);
		prizeListView = (ListView) rootView.findViewById(R.id.list);
		newToCurrentButton = (ImageView) rootView.findViewById(R.id.newToCurren);
		newToTopButton = (ImageView) rootView.findViewById(R.id.newToTop);

		// 调整大小调整大小
		android.view.ViewGroup.LayoutParams para;
		para = newToCurrentButton.getLayoutParams();
		para.width = getScreenWidth() / 5;
		para.height = getScreenWidth() / 5;
		newToCurrentButton.setLayoutParams(para);

		para = newToTopButton.getLayoutParams();
		para.width = getScreenWidth() / 5;
		para.height = getScreenWidth() / 5;
		newToTopButton.setLayoutParams(para);

		newToCurrentButton.setVisibility(View.VISIBLE);
		newToTopButton.setVisibility(View.VISIBLE);

		// 设置按钮事件
		newToCurrentButton.setOnClickListener(this);
		newToTopButton.setOnClickListener(this);
	}

	private void registerDownloadReceiver() {
		if (receiverRegistered) {
			return;
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadActions.getNewsFilterAction());
		hostActivity.registerReceiver(downloadReceiver, intentFilter);
		receiverRegistered = true;
	}

	@Override
	public void onCreate(Activity activity, Bundle bundle) {
		super.onCreate(activity, bundle);
		hostActivity = activity;

		initViews();

		titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

		// Items are loaded first because the adapter is built on this list.
		prizeItems = loadIcon(pageItem);

		// currentIndex is still 0 here. The stored position is applied after the preferences are
		// opened below.
		prizeAdapter = new PrizeListAdapter(activity, prizeItems, getScreenWidth(), currentIndex);

		downloadManager = DownloadDatabase.getInstance(activity);

		preferences = activity.getSharedPreferences("states", Context.MODE_PRIVATE);

		prizeListView.setAdapter(prizeAdapter);

		prizeListView.setOnItemClickListener(this);

		// The editor must exist before registerDownloadReceiver registers the receiver, because the receiver
		// writes through it.
		preferencesEditor = preferences.edit();

		registerDownloadReceiver();

		// 恢复上次点亮的位置
		maxIndex = preferences.getInt("maxCount", 0);
		currentIndex = maxIndex;
		prizeAdapter.setDimFromPosition(maxIndex);
	}

	@Override
	public void onLoadFinished() {
		if (prizeAdapter != null) {
			prizeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiverRegistered) {
			// Unregistering on pause means broadcasts are handled only while the page is resumed.
			hostActivity.unregisterReceiver(downloadReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerDownloadReceiver();
	}

	@Override
	protected void onDownloadFailed(int visitId) {
		Logger.timeTraceInMain();
		super.onDownloadFailed(visitId);
		prizeAdapter.notifyDataSetChanged();
		Logger.timeTraceInMain();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reloads the items and swaps them into the adapter. Download states are applied first, then
	 * stored states, then progress 1 for the current row. Index 0 is never given progress 1 here.
	 */
	@Override
	protected void onViewReady() {
		loadAllImages();
		prizeItems = loadIcon(pageItem);
		prizeAdapter.setPrizes(prizeItems);
		markDownloadedItems();
		restoreItemStates();
		// 更新当前点亮位置
		if (currentIndex != 0) {
			prizeItems.get(currentIndex).setProgress(1);
		}
		prizeAdapter.notifyDataSetChanged();
		dismissLoading();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.newToCurren) {
			// 新到当前位置
			if (currentIndex > 0) {
				// Uses the same scroll rule as markDownloadedItems.
				prizeListView.setSelection(currentIndex - 1);
			}
			if (currentIndex - 1 > 0) {
				prizeListView.setSelection(currentIndex - 2);
			}
		} else if (id == R.id.newToTop) {
			// 新到顶部
			if (prizeItems.size() != 0)
				prizeListView.setSelection(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is used directly as the child-code index.
		String curCode = pageItem.getChildCode(position);
		try {
			TreeItem curItem = TreeItem.getOrLoad(curCode);
			// 启动导航
			if (position == 0) {
				if (ChannelChecks.isAmsAwards()) {
					Intent intent = new Intent();
					intent.setAction("net.zenvotro.action.ACTION_SHOW_PAGE");
					intent.putExtra("net.zenvotro.action.ACTION_SHOW_PAGE", 1);
					hostActivity.sendBroadcast(intent);
				}
				else {
					new NaviEngine(pageItem, curItem, hostActivity).doAction();
				}
			} else {
				// 点击过
				if (prizeItems.get(position).getProgress() != 0) {
					// Rows with progress 0 do nothing. Any other state except 1 becomes 3 and is
					// persisted, and markDownloadedItems never overwrites a 3. The current row at 1
					// navigates without being stored.
					if (prizeItems.get(position).getProgress() != 1) {
						prizeItems.get(position).setProgress(3);
						preferencesEditor.putInt(prizeItems.get(position).getTitle(), 3);
						preferencesEditor.commit();
						prizeAdapter.notifyDataSetChanged();
					}
					new NaviEngine(pageItem, curItem, hostActivity).doAction();
				}
			}
		} catch (ContentDao.DaoException e) {
			Logger.timeTraceError(e);
		} catch (JSONException e) {
			Logger.timeTraceError(e);
		}
	}
}
