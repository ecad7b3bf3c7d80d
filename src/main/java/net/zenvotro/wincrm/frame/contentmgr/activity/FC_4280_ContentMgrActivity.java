/*
 * Shows downloaded content as an expandable list, with one always-expanded group for each child of
 * the current resource, and opens an item when it is tapped. onContentReady builds a ContentGroup
 * for each child, attaches the adapter and calls refreshGroups. Each group then syncs its
 * childItems with the download database, deleting rows that are superseded or whose files are
 * gone. Download-done broadcasts call scheduleRefresh, which posts a delayed message to
 * ActivityHandler so refreshGroups runs again. A tap decrypts the file to a temp path, then either
 * opens it directly or loads it into a page or share cache and hands the result back through the
 * handler to start the web content activity.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.cache.EncryptedFileCache;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.activities.VaccineActivity;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentshare.pagecache.PageCacheManager;
import net.zenvotro.wincrm.frame.contentshare.pagecache.model.PageIndex;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareContentCache;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The selected group comes from the launching intent's extra_params, mapped by mapSelectedGroup.
 * The list scrolls to it and draws it with the highlighted label and icon; every other group uses
 * the grey versions.
 */
public class FC_4280_ContentMgrActivity extends ResourceDownloaderBaseActivity {

	private static final String TAG = FC_4280_ContentMgrActivity.class.getSimpleName();

	
	// inner handler defination
	public static class ActivityHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep a finished activity alive; messages that
		 * arrive after the activity is collected are dropped.
		 */
		private WeakReference<FC_4280_ContentMgrActivity> activityRef;
		public ActivityHandler(FC_4280_ContentMgrActivity activity) {
			this.activityRef = new WeakReference<FC_4280_ContentMgrActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FC_4280_ContentMgrActivity activity = activityRef.get();
			if (activity != null) {
				Bundle bundle = msg.getData();
				// Code 10 is the debounced refresh posted by scheduleRefresh, and code 12 carries
				// the bundle built in openContent, which becomes the extras of the web content
				// activity; any other code is ignored.
				switch (msg.what) {
				case 10:
					activity.refreshGroups();
					break;
				case 12: {
						Class<?> webContentClz = WinCordovaHelper.getWebContentActivity();
						// An empty bundle, or no registered web content class, means nothing is
						// opened.
						if (bundle.size() != 0 && webContentClz != null) {
							Intent i = new Intent(activity, webContentClz);
							i.putExtras(bundle);
							NaviEngine.doJumpForward(activity, i);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public ActivityHandler handler;
	public Context context;
	ExpandableListView listView;
	public ExpandableAdapter adapter;
	ArrayList<ContentGroup> groups;
	private LayoutInflater inflater;
	protected DownloadDatabase resourceDb;
	protected DownloadManager downloader;
	/**
	 * This is the raw index from the intent; it goes through mapSelectedGroup wherever it is
	 * compared with a group position.
	 */
	private int selectedIndex;
	/**
	 * Set by refreshGroups once any group reports hasUpdate; it decides whether
	 * notifyDataSetChanged is called.
	 */
	public boolean needsRefresh = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; only the download-done action triggers
	 * a refresh.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DownloadActions.getDownloadDoneAction().equals(intent.getAction())) {
				scheduleRefresh();
			}
		}
	};

	
	/**
	 * One list group holds the tree item it was built from, the tags parsed from that item's
	 * category, and the content items currently shown under it. hasUpdate turns true whenever
	 * refreshItems adds or removes a child.
	 */
	public class ContentGroup {
		public TreeItem resource;
	    public List<String> tags;
	    public ArrayList<ContentItem> childItems;
	    public boolean hasUpdate;

	    public ContentGroup(TreeItem resource) {
	    	this.resource = resource; 
	        tags = new ArrayList<String>();
	        hasUpdate = false;
	        childItems = new ArrayList<ContentItem>();
		    parseTags();
	    }

		/**
		 * The category is read as a JSON array of strings, so ["a","b","a"] gives tags a and b in
		 * first-seen order. A null category leaves tags empty, and malformed JSON is logged while
		 * any tags read before the error are kept.
		 */
		public void parseTags() {
			String tagString = this.resource.getConfig().getCategory();
			if (tagString != null) {
				try {
					JSONArray js = new JSONArray(tagString);
					for (int i = 0; i < js.length(); i++) {
						String tag = js.getString(i);
						if (!tags.contains(tag)) {
							tags.add(tag);
						}
					}
				} catch (JSONException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
			}
		}
		
		/**
		 * Runs two database passes while holding a lock on childItems: the first deletes
		 * superseded rows, and the second adds or removes children so they match the remaining
		 * valid rows.
		 */
		protected void refreshItems() {
			if (tags == null){
				return;
			}
			synchronized(this.childItems){
				// remove repeat items first
				String[] columns = new String[] {
						"_id",
						"res_replace",
						"res_unzip_dir",
						"res_dst"};
				
				// Rows for this group's tags come back in descending order, so the first row seen
				// for each res_replace value is kept and every later row with the same value is
				// treated as superseded. A HashSet also accepts null, so rows with a null
				// res_replace are grouped the same way.
				Cursor cursor = resourceDb.queryItems(columns , tags, true, null, null, "desc");
				if (cursor != null) {
					Set<String> replaceIDs = new HashSet<String>();
					while (cursor.moveToNext()) {
						String idReplace = cursor.getString(cursor.getColumnIndex("res_replace"));
						if (replaceIDs.contains(idReplace)) {
							long id = cursor.getLong(cursor.getColumnIndex("_id"));
							ContentItem item = new ContentItem(id);
							if (childItems.contains(item)) {
								childItems.remove(item);
								hasUpdate = true;
							}
							// A superseded row loses its database record, its unpacked folder, and
							// the preference entry keyed by its res_dst path.
							resourceDb.deleteItem(id);
							
							String destDirPath = cursor.getString(cursor.getColumnIndex("res_unzip_dir"));
							CacheDirs.deleteFolderByPath(destDirPath);

							String destinationFilePath = cursor.getString(cursor.getColumnIndex("res_dst"));
							if (destinationFilePath != null) {
								PreferenceStore.putString(context, destinationFilePath, null);
							}
						} else {
							replaceIDs.add(idReplace);
						}
					}
					cursor.close();
				}
				
				
				// The ordering for the second query comes from the current resource's orderBy; it
				// stays null when there is no resource or no config.
				String latestTag = null;
				if (null != FC_4280_ContentMgrActivity.this.currentResource && null != FC_4280_ContentMgrActivity.this.currentResource.getConfig()) {
					latestTag = FC_4280_ContentMgrActivity.this.currentResource.getConfig().getOrderBy();
				}
				
				String selection = "res_valid_tag=?";
				String[] selectionArgs = {String.valueOf(0)};
				Cursor dbcursor = resourceDb.queryByTags(tags, true, selection, selectionArgs, latestTag);
				if (dbcursor != null) {
					if (dbcursor.getCount() > 0) {
						dbcursor.moveToFirst();
						while(!dbcursor.isAfterLast()){
							String url = dbcursor.getString(dbcursor.getColumnIndex("res_url"));

							// A task still known to the download manager carries live progress;
							// otherwise one is rebuilt from the cursor row.
							DownloadTask info = downloader.findTask(url);
							if (info == null) {
								info = resourceDb.toInfo(dbcursor);
							}
							// Equal byte counts mean the download finished, for example 5120 of
							// 5120; two zero counts also count as downloaded.
							boolean isDownloaded = (info.getCurrentBytes() == info.getTotalBytes());
							String downloadDst = info.getFilePath();
							File dstFile1 = new File(downloadDst);
							String decodedPath = dbcursor.getString(dbcursor.getColumnIndex("res_dst"));
							File dstFile2 = null;
							if (!TextUtils.isEmpty(decodedPath)) {
								dstFile2 = new File(decodedPath);
							}
							// The file counts as present when either the download path or the
							// res_dst path exists.
							boolean fileExsit = (dstFile1.exists() || dstFile2 != null && dstFile2.exists());
							
							if (!fileExsit && isDownloaded) { // file missing although fully downloaded:
								// delete db item
								resourceDb.deleteItem(info.getRecord().validityTime);
								ContentItem item = new ContentItem(info.getRecord().validityTime);
								if (childItems.contains(item)) {
									childItems.remove(item);
									hasUpdate = true;
								}
							} else {
								ContentItem item = new ContentItem(info.getRecord().validityTime, info.getRecord().info,
										getResources().getDrawable(R.drawable.ic_launcher));
								// Only items not already listed are filled in and added, so
								// repeated refreshes don't duplicate children.
								if (!childItems.contains(item)) {
									if (TextUtils.isEmpty(info.getRecord().info)) {
										item.setTitle(new File(info.getFilePath()).getName());
									} else {
										item.setTitle(info.getRecord().info);
									}
									
									String description = info.getFilePath();
									String fileReplace = info.getRecord().replace;
									// When the record names a replacement file that is not already
									// in the path, the file name is swapped: /data/res/pkg.zip
									// with replace guide.pdf gives /data/res/guide.pdf. This is
									// the path a tap later opens.
									if (!TextUtils.isEmpty(fileReplace)) {
										if (!description.contains(fileReplace)) {
											description = description.substring(0, description.lastIndexOf("/") + 1) + info.getRecord().replace;
										}
									}
									item.setDescription(description);
									item.setId(info.getRecord().validityTime);
									
									// 文件不存在时，item不再显示
									if (isDownloaded && !new File(description).exists()) {
										// The cursor has to advance here because continue skips
										// the moveToNext at the bottom of the loop; without it the
										// same row would be read again forever.
										dbcursor.moveToNext();
										continue;
									}
									
									// Finished downloads are marked so their download action is
									// disabled.
									item.setDownloadDisabled(isDownloaded);
									item.setUrl(url);
									item.setTask(info);
									item.setExtraText(info.getRecord().extra);
									childItems.add(item);
									hasUpdate = true;
								}
							}		
							dbcursor.moveToNext();
						}
					}
					dbcursor.close();
				}
			}
		}
	}
	

	@Override
	public void onSuccess() {
		
	}
	
	@Override
	public void applyPage(PageLayout layout){
		super.applyPage(layout);
		
		// On the vaccine channel a bell button is added to the title bar that opens
		// VaccineActivity; other channels keep the base title bar.
		if (ChannelChecks.isVaccineChannel()) {
			titleBar.setRightButtons(null, getResources().getDrawable( R.drawable.wincrm_ic_cont_fc_4280_right_bell ),getResources().getDrawable( R.drawable.wincrm_ic_cont_fc_4280_right_bell ));
			titleBar.setRightBtnEnabled(true);
			titleBar.setRightBtnVisiable(View.VISIBLE);
			titleBar.setRightBtnListener(new View.OnClickListener(){
				public void onClick(View v) {
					NaviEngine.doJumpForward((Activity)context, new Intent(context, VaccineActivity.class));	
				}
			});
		} 
	}
	


	public void refreshGroups() {
		// first, iterate all the groups, and refresh the state of the items
		
		int count = groups.size();
		// Called from onContentReady and from the handler's delayed message. Every group is
		// re-synced and all groups are expanded again. The adapter is notified only when some
		// group changed, and the list then scrolls to the mapped selected group.
		for (int i = 0; i < count; ++i) {
			ContentGroup group = groups.get(i);
			group.refreshItems();
			
			if (group.hasUpdate) {
				this.needsRefresh = true;
			}
		}
		

		// update the UI
		for (int i = 0; i < adapter.getGroupCount(); ++i) {
			listView.expandGroup(i);
		}
		
		if (this.needsRefresh) {
			adapter.notifyDataSetChanged();
		}
		listView.setSelectedGroup(mapSelectedGroup(this.selectedIndex));
	}
	
	public void scheduleRefresh(){
		// Removing any queued code 10 before posting a new one collapses a burst of download-done
		// broadcasts into a single refresh, 3000 ms after the last one.
		handler.removeMessages(10);
		handler.sendEmptyMessageDelayed(10, 3000);
	}
	
	// maps the requested index to the group position for the current channel
	public int mapSelectedGroup(int idx){
		int index = idx;
		// Vaccine channel: 1 to 7 map to themselves, 8 to 10 shift down by one (9 gives 8), 11
		// gives 9, 12 and 13 give 10, and 14 gives 11.
		if (ChannelChecks.isVaccineChannel()){
			if (index > 0 && index <= 7){
				return index;
			} else if (index >= 8 && index <= 10){
				return index - 1;
			} else if (index == 10) {
				return 9;
			} else if (index == 11) {
				return 9;
			} else if (index == 12) {
				return 10;
			} else if (index == 13) {
				return 10;
			} else if (index == 14) {
				return 11;
			}
		}  else if (ChannelChecks.isVaccineChannelChangsha()) {
			// Changsha channel: 1 to 9 map to themselves, 10 and 11 give 10, 12 and 13 give 11,
			// and 14 to 18 shift down by two (16 gives 14).
			if (index > 0 && index <= 9){
				return index;
			} else if (index >= 10 && index <= 11){
				return 10;
			} else if (index >= 12 && index <= 13){
				return 11;
			} else if (index == 14){  
				return 12;
			} else if (index == 15){
				return 13;
			} else if (index == 16){
				return 14;
			} else if (index == 17){
				return 15;
			} else if (index == 18){
				return 16;
			}
		}
		// Zero, negative and out-of-range indexes, and any other channel, fall back to group 0.
		return 0;
	}
	
	@Override
	protected void onContentReady() {
		dismissLoading();
		
		// Children that fail to load or parse are logged and skipped, so group positions count
		// only the children that loaded.
		int groupCount = currentResource.getChildCount();
		for (int i = 0; i < groupCount; ++i) {				
			try {
				TreeItem item = TreeItem.getOrLoad(currentResource.getChild(i));
				ContentGroup group = new ContentGroup(item);
				groups.add(group);
			} catch (ContentDao.DaoException a) {
				Logger.timeTraceError(a);
			} catch (JSONException a) {
				Logger.timeTraceError(a);
			}
		}
		
		// initTitleBar attaches the adapter and listeners before refreshGroups runs, so the list
		// has its adapter when groups are expanded and selected.
		initTitleBar();

		refreshGroups();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.wincrm_acvt_cont_fc_4280_expandlist_layout);
        listView = (ExpandableListView)findViewById(R.id.listview);
		// groups starts empty and is filled in onContentReady; until then the adapter reports no
		// groups.
		groups = new ArrayList<ContentGroup>();
		resourceDb = DownloadDatabase.getInstance(this);
		downloader = DownloadManager.getInstance(getApplicationContext());
		adapter = new ExpandableAdapter();

		inflater = LayoutInflater.from(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadActions.getDownloadDoneAction());
		registerReceiver(resultReceiver, filter);
		
		this.context = this;
		// The handler is created during onCreate on the main thread, so refresh and jump messages
		// are handled there.
		handler = new ActivityHandler(this);

		readSelectedIndex();
	}
	
	private void readSelectedIndex() {
		Intent i = getIntent();
		if(i!=null){
			Bundle b = i.getBundleExtra("bundledata");
			if(b!=null){
				// A missing or non-numeric extra_params gives 0. With a null intent,
				// selectedIndex keeps its default of 0.
				try {
					this.selectedIndex = Integer.parseInt(b.getString("extra_params"));
				} catch (NumberFormatException e) {
					this.selectedIndex = 0;
				}
			}else{
				this.selectedIndex = 0;
			}	
		}
	}

	private void initTitleBar() {
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(childClickListener);
		// Consuming every group click keeps groups from collapsing, so they stay expanded as
		// refreshGroups leaves them.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

		listView.setGroupIndicator(null);
		listView.setDividerHeight(0);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(resultReceiver);
		
		super.onDestroy();
	}

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
            // The child's description holds the file path chosen in refreshItems, and its task's
            // record id identifies the content; returning false leaves the click unconsumed.
            ContentItem ai = (ContentItem) adapter.getChild(groupPosition, childPosition);
            String filePath = ai.getDescription();
            String contentId = ai.getTask().getRecord().id;
            String title = ai.getTitle();
            openDownloadedContent(filePath, contentId, title);
			return false;
		}
	};
	
	/**
	 * Reads groups and their childItems directly, so changes made by refreshItems show after
	 * notifyDataSetChanged. Positions past the end give 0 children or null.
	 */
	public class ExpandableAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groupPosition >= groups.size()){
				return 0;
			}
			ContentGroup category = groups.get(groupPosition);
			return category.childItems.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			if(groupPosition >= groups.size()){
				return null;
			}
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition >= groups.size()){
				return null;
			}
			ContentGroup category = groups.get(groupPosition);
			if(childPosition >= category.childItems.size()){
				return null;
			}
			return category.childItems.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// All ids are 0 and hasStableIds is false, so the list goes by position only.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

        @Override  
        public boolean isChildSelectable(int groupPosition, int childPosition){  
            return true;  
        }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wincrm_item_cont_4280_group_layout, null);
			}

			ContentGroup group = (ContentGroup) getGroup(groupPosition);

			// A position past the end yields no view.
			if (group == null){
				return null;
			}
			TextView name = (TextView) convertView.findViewById(R.id.group_tag);
			name.setText(group.resource.getConfig().getName());
			// Only the group at the mapped selected position gets the highlighted label.
			if (mapSelectedGroup(selectedIndex) == groupPosition){
				name.setBackgroundResource(R.drawable.wincrm_bg_cont_fc_4280_group_label);
			} else {
				name.setBackgroundResource(R.drawable.wincrm_bg_cont_fc_4280_group_label_grey);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wincrm_item_cont_4280_layout, null);
			}
			ContentItem item = (ContentItem)getChild(groupPosition,
					childPosition);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(item.getTitle());

			TextView des = (TextView) convertView.findViewById(R.id.desc);
			String description = item.getExtraText();
			des.setText(TextUtils.isEmpty(description) ? getString(R.string.no_article_desc) : description);

			ImageView divder = (ImageView) convertView.findViewById(R.id.childdivder);

			// The last child hides its divider and uses the bottom background; every other child
			// shows the divider and uses the middle background.
			if (childPosition == getChildrenCount(groupPosition) - 1){
				divder.setVisibility(View.INVISIBLE);
			} else {
				divder.setVisibility(View.VISIBLE);
			}
			
			if (childPosition == getChildrenCount(groupPosition) - 1){
				convertView.setBackgroundResource(R.drawable.wincrm_btn_cont_fc_4280_child_bottom_nor);
			} else {
				convertView.setBackgroundResource(R.drawable.wincrm_btn_cont_fc_4280_child_middle_nor);
			}
			
			ContentGroup group = (ContentGroup) getGroup(groupPosition);
			if (group != null){
				ImageView tag = (ImageView)convertView.findViewById(R.id.icon_tag);
				if (mapSelectedGroup(selectedIndex) == groupPosition){
					tag.setImageResource(R.drawable.wincrm_ic_cont_fc_4280_child_tips);
				} else {
					tag.setImageResource(R.drawable.wincrm_ic_cont_fc_4280_child_tips_grey);
				}
			}
			
			return convertView;
		}
	}

	private void openDownloadedContent(final String filePath, final String contentId, final String title) {
		// EncryptedFileCache decrypts the stored file, and the work continues in the listener with
		// the temp path. A stream is opened and closed only to check that the temp file can be
		// read; if it can't, nothing happens. The stat event records the file name of the stored
		// path, not of the temp file.
		EncryptedFileCache.getInstance(context).requestFile(filePath, new  EncryptedFileCache.DecryptListener() {
			@Override
			public void onSuccess(String requestedPath, String tempFilePath) {
				InputStream is = ApkInfoUtils.openInputStream(context, tempFilePath);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Logger.timeTraceArgs(TAG, e.getMessage());
					}

					int ret = ApkInfoUtils.getFileType(context, tempFilePath);
					WinStatUtils.addEvent(context, "FC-4210-ClickOpen", FileUtil.getFileName(filePath));
					// File types 11 and 12 go to openContent for viewing in the app; any other
					// type is handed to ApkInfoUtils.openFile.
					switch(ret) {
						case 11:
						case 12:
							openContent(ret, tempFilePath, contentId, title);
						break;
						default:
                            ApkInfoUtils.openFile(context, tempFilePath);
						break;
					}
				}
			}
			// A failed decryption is ignored, so the tap has no visible effect.
			@Override
			public void onFailure(String filePath) {
			}
		});
	}
	
	private void openContent(final int ret, String tempFilePath, final String contentId, final String title) {
		// The file type doubles as the message code sent to the handler. Type 11 is unpacked by
		// PageCacheManager, and its bundle also carries the cache key; type 12 goes through
		// ShareContentCache. Both callbacks post to the handler, so the jump runs on the handler's
		// thread, and errors from either cache are ignored.
		if (11 == ret) {
			PageCacheManager.getInstance(context).loadPages(tempFilePath, new PageCacheManager.PageCacheListener() {
				@Override
				public void onError(String resourceUrl) {
				}

	            @Override
	            public void onLoaded(String resourceUrl, String cachePath,PageIndex idx) {
					Message msg = handler.obtainMessage(ret);
					Bundle bundle = new Bundle();
					bundle.putString("cachekey", resourceUrl);
					bundle.putString("contentdir", cachePath);
					bundle.putString("contentid", contentId);
					bundle.putString("contenttitle", title);

					msg.setData(bundle);
					handler.sendMessage(msg);
	            }
			});
		} else if (12 == ret) {
			ShareContentCache.getInstance(context).loadContent(tempFilePath, new ShareContentCache.Callback() {
				@Override
				public void onError(String resourceUrl) {
				}

				@Override
				public void onSuccess(String cacheKey,String cacheDir) {
					Message msg = handler.obtainMessage(ret);
					Bundle bundle = new Bundle();

					bundle.putString("contentdir", cacheDir);
					bundle.putString("contentid", contentId);
					bundle.putString("contenttitle", title);

					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
		}
	}
}
