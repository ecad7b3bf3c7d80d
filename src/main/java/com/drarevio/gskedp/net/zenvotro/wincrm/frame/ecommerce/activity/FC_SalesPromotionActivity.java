/*
 * Shows a location-based list of promotional activities split into categories, one category per
 * child tree code of the page. The categories appear in onViewReady and the first one is selected.
 * loadAcvts sends the selected category together with the current coordinates. Requests wait for
 * both a location and a selected category, and whichever arrives second starts the first load.
 * Each non-empty result is cached in acvtsByType by category, so switching back to a category
 * reuses that data. Local broadcasts change the shown list and the cached lists in place. Tapping
 * an activity opens a page chosen by its rating state.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan.SalesAcvtScannerActivity;
import net.zenvotro.component.widget.xlistview.XListView;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.AttendActivityListRequest;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.ActivityList;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M369AttendAcvt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.p3xx.AppVersionRequest;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.download.notification.DownloadUpdateThread;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.view.DragListView;
import net.zenvotro.wincrm.frame.membermgr.ba.receiver.MsgBoxReceiver;
import net.zenvotro.winscanner.old.UiThread;

public class FC_SalesPromotionActivity extends ResourcePageBase {

	private View topBar;
	private View contentView;
	private XListView acvtListView;
	private DragListView campaignListView;
	private TypeAdapter typeAdapter;
	private AcvtAdapter acvtAdapter;
	/**
	 * Category entries for the left-hand list; the same list object is handed to typeAdapter, so
	 * changes here show up after setItems or a data refresh.
	 */
	private List<TypeItem>typeList;
	/**
	 * Backing list that acvtAdapter was created with; loadAcvtsIfEmpty treats a non-empty list as
	 * meaning data is already shown.
	 */
	private List<ProdDetail>acvtList;
	/**
	 * Cache of fetched activities by category code; only non-empty results are stored.
	 */
	private Map<String,List<ProdDetail>> acvtsByType;
	private AttendActivityListRequest salesProtocol;
	private ImageLoader imageLoader;
	// 经度
	private double longitude;
	// 纬度
	private double latitude;
	/**
	 * Set once a location has been read; onViewReady and locationListener check it to decide
	 * whether loading may start.
	 */
	private boolean locationReady = false;
	/**
	 * Code of the selected category; loadAcvts sends nothing while it is empty, which it is until
	 * onViewReady picks the first category.
	 */
	private String acvtType = "";

	/**
	 * 图片加载完成的回调函数
	 */
	ImageLoader.LoadListener imageLoadListener = new ImageLoader.LoadListener() {

		// Dismisses the loading dialog whenever the loader reports a state change.
		@Override
		public void onStateChanged(int current) {
			dismissLoading();
		}

		/**
		 * 重载ImageLoader.LoadListener方法
		 *
		 * @param loadState 图片代理器状态
		 * @param key:      图片的URL,这个key就是ProdDetail的getImageUrl
		 * @param bitmap    图片Bitmap
		 */
		@Override
		public void onImageLoaded(int loadState, String key, Bitmap bitmap) {
			// The row's ScaleImageView was tagged with ApkInfoUtils.toKey(imageUrl) in bindView,
			// so the URL key finds the row still showing that image; if the row has scrolled away
			// no view matches, and the next bind reads the bitmap from imageLoader.getBitmap.
			if (bitmap != null) {
				// ScaleImageView的tag就是ApkInfoUtils.toKey(url)
				// 通过FindViewWithTag找到那块地方
				ScaleImageView view = (ScaleImageView) acvtListView
						.findViewWithTag(ApkInfoUtils.toKey(key));
				if (view != null) {
					// 把刚才拿到的图片Bitmap设置到view中
					ArticleImageLoader.setScaledBitmap(bitmap, view);
				}
			}
		}
	};

	protected XListView.IXListViewListener refreshListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			// Without a network no request is sent, and the pull-to-refresh indicator is closed at
			// once so it does not keep spinning.
			if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
				Toast.makeText(hostActivity, R.string.load_acvt_no_nw, Toast.LENGTH_SHORT).show();
				finishRefresh();
				return;
			}
			loadAcvts();
		}

		// Left empty because initViews turns pull-to-load-more off.
		@Override
		public void onLoadMore() {

		}
	};
	/**
	 * 活动变更广播的处理
	 */
	private BroadcastReceiver acvtReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Changes one activity in three places: acvtList, the cache of the first category, and
			// the cache of the category named by the activity's description. A matching entry is
			// replaced or removed by updateAcvt.
			if (action.equals(hostActivity.getPackageName() + ".GSKEDP.ACVTCHANGED")) {
				ProdDetail acvt = (ProdDetail)intent.getSerializableExtra("acvt");
				updateAcvt(acvtList,acvt, acvtType);
				// 更新默认分类的活动数据
				if (typeList != null && !typeList.isEmpty() && typeList.get(0) != null) {
					String type = typeList.get(0).getCode();
					updateAcvt(null, acvt, type);
				}
				String type = acvt.getDescription();
				updateAcvt(null, acvt, type);
				//更新页面
				acvtAdapter.notifyDataSetChanged();
			} else if(action.equals("broadcast_action_attend_activity")){
				// Marks the attended activity as joined (rating "1") in the adapter's rows and in
				// every cached category list, matching by code. The search stops at the first
				// match in each list.
				ProdDetail acvt = (ProdDetail)intent.getSerializableExtra("attendactivity");
				List<ProdDetail> list = acvtAdapter.getItems();
				for(ProdDetail detail:list){
					if(detail.getCode().equals(acvt.getCode())){
						detail.setRating("1");
						break;
					}
				}
				Set<String> set = acvtsByType.keySet();
				for(String typeCode:set){
					List<ProdDetail> contentList = acvtsByType.get(typeCode);
					for(ProdDetail detail:contentList){
						if(detail.getCode().equals(acvt.getCode())){
							detail.setRating("1");
							break;
						}
					}
				}
				acvtAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 获取当前位置，没有位置时启动定位服务。
	 */
	private void requestLocation() {
		// 等待位置变化回调。
		MsgCenter.addListener(MsgType.LOCATION_UPDATED, locationListener);
		// 开始获得地理位置百度服务接口
		Location location = BaiduMapHelper.getLocation(hostActivity);
		// With a known location, loading can start at once; if the location is null, loading waits
		// for the LOCATION_UPDATED message.
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			loadAcvtsIfEmpty();
			locationReady = true;
		} else {
			// The helper may return no service class, in which case nothing is started and the
			// page waits for a location from elsewhere.
			Class<?> clazz = BaiduMapHelper.getBdLocationService();
			if (clazz != null) {
				Intent intent = new Intent(hostActivity, clazz);
				hostActivity.startService(intent);
			}
		}
	}

	/**
	 * 检查应用版本，有新版本时显示顶部提示栏。
	 */
	private void checkAppVersion() {
		final AppVersionRequest versionRequest = new AppVersionRequest(hostActivity);
		versionRequest.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int method, ResponseParser parser, String id) {
				// Only a successful reply is handled; on any error the top bar keeps its current
				// visibility.
				if (parser.error == 0) {
					// The protocol callback is moved to the main thread because it changes view
					// visibility.
					UtilsThread.getMainHandler().post(new Runnable() {

						@Override
						public void run() {
							try {
								boolean isNewer = DownloadUpdateThread.isNewerVersion(AppUtils .getVersionName(hostActivity.getApplicationContext()),
												versionRequest.findPackageInfo().version.trim());
								if(isNewer){

									topBar.setVisibility(View.VISIBLE);
								}else{
									topBar.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								Logger.timeTraceError(e);
							}

						}
					});

				}
			}
		});
		versionRequest.send(true);
	}
	/**
	 * Closes both the refresh and load-more indicators and stamps the refresh time, whatever the
	 * request outcome was.
	 */
	private void finishRefresh(){
		acvtListView.stopRefresh();
		acvtListView.stopLoadMore();
		acvtListView.setRefreshTime(TimeUtils.getCurrentTime());
	}
	private void loadAcvts() {
		if(!TextUtils.isEmpty(acvtType)){
			// The wait dialog opened here is closed in the result callback, on every outcome.
			openPage(hostActivity, hostActivity.getString(R.string.load_acvt_wait));
			salesProtocol = new AttendActivityListRequest();
			// Coordinates are sent as strings made by concatenation; they are the initial 0.0
			// values unless a location has been read.
			M369AttendAcvt salesProtocolvo = new M369AttendAcvt(longitude + "", latitude + "");
			salesProtocolvo.setAcvtType(acvtType);
			salesProtocol.setActivityData(salesProtocolvo);
			// The request and the category are copied into finals so the callback sees the values
			// from send time. If the user switches from category A to B before A's reply arrives,
			// requestType is still A and the reply is only cached.
			final AttendActivityListRequest request = salesProtocol;
			final String requestType = acvtType;
			salesProtocol.setListener(new BaseRequest.ProtocolListener() {
				@Override
				public void onProtocolResult(int method, ResponseParser parser, String id) {
					final int error = parser.error;
					// Results are applied on the UI thread because they change adapters and views.
					UiThread.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							finishRefresh();


							switch (error) {
								// Only a non-empty result is cached, under the category it was
								// requested for; an empty one clears the list and is not cached,
								// so selecting that category again sends a new request. A result
								// for a category no longer selected is only cached.
								case 0:
									ActivityList list = request.getActivityList();
									if (!requestType.equals(acvtType)) {
										if (list.activities != null && list.activities.size() > 0) {
											acvtsByType.put(requestType, list.activities);
										}
										break;
									}
									if (list.activities != null && list.activities.size() > 0) {
										acvtAdapter.setItems(list.activities);
										loadBitmaps(list.activities);
										acvtsByType.put(requestType, list.activities);
									} else {
										acvtList.clear();
										acvtAdapter.setItems(acvtList);
									}
									break;

								// Error -1 shows the no-network toast; any other non-zero error is
								// ignored apart from closing the dialog and indicators.
								case -1:
									Toast.makeText(hostActivity, R.string.load_acvt_no_nw, Toast.LENGTH_SHORT).show();
									break;
								default:
									break;
							}
						}
					});
				}
			});
			salesProtocol.send(true);
		}
	}
	/**
	 * Once acvtList has items, later location updates do not trigger another request.
	 */
	private void loadAcvtsIfEmpty(){
		if(acvtList != null && acvtList.size() > 0){
			return;
		}
		loadAcvts();
	}
	/**
	 * Builds two lists with matching indexes, one URL and one ImageSize per activity, and asks the
	 * loader for all of them in one call. Each size has the screen width and a height of 0.
	 * Finished images reach imageLoadListener.
	 */
	private void loadBitmaps(List<ProdDetail> acvtList) {
		ArrayList<String> bitmaps = new ArrayList<String>();
		ArrayList<com.nostra13.universalimageloader.core.assist.ImageSize> bitmapSizes = new ArrayList<com.nostra13.universalimageloader.core.assist.ImageSize>();
		if (!CollectionUtils.isCollectionEmpty(acvtList)) {
			int size = acvtList.size();
			for (int i = 0; i< size; i++) {
				bitmaps.add(acvtList.get(i).getImageUrl());
				bitmapSizes.add(new com.nostra13.universalimageloader.core.assist.ImageSize(screenWidth,0));
			}
			if(!bitmaps.isEmpty()){
				imageLoader.loadImagesWithOptions(bitmapSizes, bitmaps, null);
			}
		}
	}
	/**
	 * 更新活动。注意：是替换对象。
	 */
	private void updateAcvt(List<ProdDetail> list, ProdDetail acvt, String type) {
		// With no explicit list, the cached list for the given category is used. If nothing is
		// cached under that type, the call does nothing.
		if (list == null) {
			list = acvtsByType.get(type);
		}
		if (list != null && list.size() > 0) {
			int count = list.size();
			for (int index = 0; index < count; ++ index) {
				// Matching uses ProdDetail.equals, and only the first match is changed. An
				// activity whose remark starts with "NEW_USER" is removed from the list; any other
				// match is replaced by the new object, so the list holds the broadcast's instance.
				if (list.get(index).equals(acvt)) {
					if (acvt.getRemark().startsWith("NEW_USER")) {
						list.remove(index);
						return;
					} else {
						list.set(index, acvt);
					}
					break;
				}
			}
		}
	}

	/**
	 * 注册活动变更广播。
	 */
	private void registerAcvtReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(hostActivity.getPackageName() + ".GSKEDP.ACVTCHANGED");
		filter.addAction("broadcast_action_attend_activity");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
		// that manager arrive; onPause unregisters it.
		LocalBroadcastManager.getInstance(hostActivity).registerReceiver(acvtReceiver, filter);
	}
	/**
	 * 定位服务回调监听
	 */
	private MsgListener locationListener = new MsgListener() {

		@Override
		public void onMessage(Object sender, MsgType msgType, Object... params) {
			// params[0] must be a Boolean that says whether the position changed.
			boolean locationUpdated = (boolean) params[0];

			switch (msgType) {
				case LOCATION_UPDATED:
					// The first message is always applied because locationReady is still false;
					// after that, only messages flagged as a real change update the coordinates.
					if (!locationReady || locationUpdated) {
						Location location = BaiduMapHelper.getLocation(hostActivity);
						longitude = location.getLongitude();
						latitude = location.getLatitude();
						loadAcvtsIfEmpty();
						locationReady = true;
					}
					break;

				default:
					break;
			}
		}
	};
	/**
	 * 初始化视图和适配器。
	 */
	private void initViews(){
		// Views, lists, the cache and both adapters are all created here; the rest of onCreate and
		// the listeners depend on them.
		contentView = inflater.inflate(R.layout.acvt_prod_list_layout, null);
		titleBar = (TitleBarView) contentView.findViewById(R.id.title_bar);
		acvtListView = (XListView) contentView.findViewById(R.id.listRefreshXV);
		acvtListView.setDivider(null);
		acvtListView.setVerticalScrollBarEnabled(false);
		// A fully transparent selector hides the default highlight when a row is pressed.
		acvtListView.setSelector(new ColorDrawable(Color.parseColor("#00000000")));
		acvtListView.setCacheColorHint(Color.TRANSPARENT);
		topBar   = contentView.findViewById(R.id.top_bar);

		campaignListView = (DragListView)contentView.findViewById(R.id.campaignList);



		acvtListView.setXListViewListener(refreshListener);
		acvtListView.setPullLoadEnable(false);
		// The empty view is shown when acvtAdapter has no rows, including after an empty result
		// clears the list.
		acvtListView.setEmptyView(contentView.findViewById(R.id.empty));

		imageLoader = new ImageLoader(hostActivity);
		imageLoader.setListener(imageLoadListener);

		acvtList = new ArrayList<>();
		acvtsByType = new HashMap<>();
		acvtAdapter = new AcvtAdapter(acvtList);
		acvtListView.setAdapter(acvtAdapter);

		typeList = new ArrayList<TypeItem>();
		typeAdapter = new TypeAdapter(typeList);
		campaignListView.setAdapter(typeAdapter);
	}
	/**
	 * 设置分类列表和活动列表的点击事件。
	 */
	private void initItemClickListeners(){


		campaignListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The list view's position is one greater than the index into typeList.
				TypeItem item = typeList.get(position-1);
				// Tapping the category that is already selected does nothing.
				if(!item.isSelected()){
					acvtType = item.getCode();
					// A cached category is copied into acvtList and shown without a request; an
					// uncached one is fetched, and the wait dialog shows until the reply arrives.
					if(acvtsByType.get(acvtType) != null){
						acvtList.clear();
						acvtList.addAll(acvtsByType.get(acvtType));
						acvtAdapter.setItems(acvtList);
					}else {
						loadAcvts();
					}
					// Exactly one item is left selected, matched by TypeItem.equals on the
					// category code.
					for(TypeItem typeItem:typeList){
						if(!item.equals(typeItem)){
							typeItem.setSelected(false);
						}else{
							item.setSelected(true);
						}
					}
					typeAdapter.setItems(typeList);
					campaignListView.setSelection(position);

				}

			}
		});
		acvtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The rating string picks the action: "1" opens the scanner, "0" the detail page,
				// "2" a not-yet-started dialog, "3" a tree-code jump. Any other value only records
				// the statistic. The activity goes along in the bundle under "acvt".
				ProdDetail acvt = (ProdDetail)parent.getItemAtPosition(position);
				String prodState = acvt.getRating();
				Bundle bundle = new Bundle();
				bundle.putSerializable("acvt",acvt);
				String treecode = acvt.getDiscount();

				if(prodState.equals("1")){
					//进入通关环节
					Intent intent = new Intent(hostActivity, SalesAcvtScannerActivity.class);
					intent.putExtra("bundledata", bundle);
					NaviEngine.doJumpForward(hostActivity.getParent(), intent);
				}else if(prodState.equals("0")){
					//进入市场促销活动详情页面
					Intent intent = new Intent(hostActivity, SalesPromotionDetailActivity.class);
					intent.putExtra("bundledata", bundle);
					NaviEngine.doJumpForward(hostActivity.getParent(), intent);
				}else if(prodState.equals("2")){
					//活动尚未开始，弹出提示

									DialogFactory.OneButtonOptions oneButtonOptions = new DialogFactory.OneButtonOptions();
									oneButtonOptions.title = hostActivity.getString(R.string.gsk_tishi);
					// The dialog text shows the activity's original-price field, or the default
					// placeholder string when that field is empty.
					oneButtonOptions.message = String.format(hostActivity.getString(R.string.acvt_not_active), (!TextUtils.isEmpty(acvt.getOriginalPrice()))?acvt.getOriginalPrice():hostActivity.getString(R.string.default_null_content));

									DialogFactory.createOneButtonDialog(hostActivity, oneButtonOptions);
				}else if(prodState.equals("3")){
					//按树编码跳转
					if(!TextUtils.isEmpty(treecode)){
						try {
							new NaviTreecodeJump(hostActivity).setExtraBundle(bundle).doJump(treecode);
						}catch (Exception e){
							Logger.timeTraceError(e);
						}

					}
				}
				// Recorded for every click, whichever branch ran.
				WinStatUtils.addEvent(hostActivity, "FC_SalesActivitiesItemClick",
						hostActivity.getString(R.string.FC_SalesPromotionItemClick));
			}
		});
	}
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		// initViews must run first: it builds the views, lists, maps and adapters that every later
		// step in this method reads.
		initViews();
		// Runs before onViewReady has filled acvtType, so an early location only sets
		// locationReady and loadAcvts sends nothing; onViewReady then starts the load.
		requestLocation();
		initItemClickListeners();
		registerAcvtReceiver();
		checkAppVersion();
		// Schedules a repeating alarm that delivers to MsgBoxReceiver, with the first run 10000
		// after the current time and a repeat value of 1800000.
		ProtocolDataManager.getInstance().scheduleAlarm(System.currentTimeMillis() + 10000L,
				1800000L, MsgBoxReceiver.class);
	}

	@Override
	public void onLoadFinished() {

	}

	@Override
	public View getContentView() {
		return contentView;
	}

	/**
	 * Shows one activity per row with a background image, a joined/unjoined badge, name and time
	 * text, and an optional remaining count.
	 */
	private class AcvtAdapter extends BaseListAdapter<ProdDetail> {

		public AcvtAdapter(List<ProdDetail> items) {
			super(items);
		}

		/**
		 * The holder for the row being bound; getView sets it before createView fills it and
		 * before bindView reads it, so the order in getView matters.
		 */
		private AcvtHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				holder = (AcvtHolder) convertView.getTag();
			} else {
				holder = new AcvtHolder();
				convertView = createView();
			}
			bindView(position);
			return convertView;
		}

		private View createView() {
			View convertView = inflater.inflate(R.layout.item_acvt_listview_layout, null);
			holder.attendIcon = (ImageView) convertView.findViewById(R.id.attendIV);
			holder.leftCountView = (TextView) convertView.findViewById(R.id.tv_leftcount);
			holder.introView = (TextView) convertView.findViewById(R.id.acvtIntorduceTV);
			holder.background = (ScaleImageView) convertView.findViewById(R.id.acvtBgIV);
			convertView.setTag(holder);
			return convertView;
		}

		private void bindView(int position) {
			ProdDetail acvt = items.get(position);
			// The time label and the original-price field are put on a second line under the name.
			holder.introView.setText(acvt.getName()+"\r\n"+hostActivity.getString(R.string.acvt_content_time)+acvt.getOriginalPrice());
			String imgUrl = acvt.getImageUrl();
			Bitmap bitmap = imageLoader.getBitmap(imgUrl);
			String state = acvt.getRating();
			// State "1" shows the joined badge, "3" hides the badge, and every other state shows
			// the unjoined badge.
			if(state.equals("1")){
				holder.attendIcon.setVisibility(View.VISIBLE);
				holder.attendIcon.setImageResource(R.drawable.img_acvt_join);
			}else if(state.equals("3")){
				holder.attendIcon.setVisibility(View.GONE);
			}else{
				holder.attendIcon.setVisibility(View.VISIBLE);
				holder.attendIcon.setImageResource(R.drawable.img_acvt_unjoin);
			}
			// The tag is the key imageLoadListener searches for; a placeholder is drawn until the
			// bitmap is in the loader's cache.
			holder.background.setTag(ApkInfoUtils.toKey(imgUrl));
			if (bitmap == null) {
				ArticleImageLoader.setScaledResource(R.drawable.bg_acvt_dealer, holder.background);
			} else {
				ArticleImageLoader.setScaledBitmap(bitmap, holder.background);
			}
			String leftCountStr = acvt.getAttachment();
			if(TextUtils.isEmpty(leftCountStr)){
				holder.leftCountView.setVisibility(View.GONE);
			}else{
				// The count is shown only if it parses to a number of zero or more. For example
				// "5" is shown through the gsk_left_count format, while "-2" or "abc" (left at -1
				// by the catch) hides the view.
				int leftCount = -1;
				try {
					leftCount = Integer.parseInt(leftCountStr);
				}catch (Exception e){
					Logger.timeTraceError(e);
				}

				if(leftCount >= 0){
					holder.leftCountView.setVisibility(View.VISIBLE);
					holder.leftCountView.setText(String.format(hostActivity.getString(R.string.gsk_left_count),leftCountStr));
				}else{
					holder.leftCountView.setVisibility(View.GONE);
				}
			}
		}

		class AcvtHolder {
			private TextView introView;
			private ImageView attendIcon;
			private TextView leftCountView;
			private ScaleImageView background;
		}
	}

	/**
	 * Shows category names as plain 55dp-tall text rows; the selected row gets its own text and
	 * background colours.
	 */
	private class TypeAdapter extends BaseListAdapter<TypeItem> {
		public TypeAdapter(List<TypeItem> items) {
			super(items);
		}

		private TypeHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				holder = (TypeHolder) convertView.getTag();
			} else {
				holder = new TypeHolder();
				convertView = createView();
			}
			bindView(position);
			return convertView;
		}

		/**
		 * The row is a bare TextView whose tag is its holder, so recycled views give the holder
		 * back in getView.
		 */
		private View createView() {
			TextView labelView = new TextView(hostActivity);
			labelView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxTruncated(hostActivity,55)));
			labelView.setTextSize(15);
			labelView.setTextColor(Color.parseColor("#808080"));
			labelView.setGravity(Gravity.CENTER);
			holder.label = labelView;
			labelView.setTag(holder);
			return labelView;
		}

		private void bindView(int position) {
			holder.label.setText(items.get(position).getName());
			if(items.get(position).isSelected()){
				holder.label.setTextColor(Color.parseColor("#FFAA3A"));
				holder.label.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}else{
				holder.label.setTextColor(Color.parseColor("#000000"));
				holder.label.setBackgroundColor(Color.parseColor("#F2F2F2"));
			}
		}

		class TypeHolder {
			private TextView label;
		}
	}
	@Override
	protected void onViewReady() {
		dismissLoading();

		try {
			// One category is made per child tree code, and its name is taken from the config's
			// getResName as it stands.
			ArrayList<String> typecodeList = pageItem.getChildTreeCodes();
			if(typecodeList != null && typecodeList.size()>0){

				for (String typeCode : typecodeList) {
					ResourceNode resNode = TreeItem.getOrLoad(typeCode).getConfig();
					TypeItem item = new TypeItem();
					item.setSelected(false);
					item.setName(resNode.getResName());
					item.setCode(typeCode);
					// The contains check relies on TypeItem.equals by code, so a code already
					// listed, or a second run of this method, adds no duplicate.
					if(!typeList.contains(item)){
						typeList.add(item);
					}
				}
			}

			// The first category is selected, and data is loaded only if a location is already
			// known; otherwise the location callback starts the load.
			if(typeList != null && typeList.size()>0){
				TypeItem firstItem = typeList.get(0);
				firstItem.setSelected(true);
				acvtType = firstItem.getCode();
				typeAdapter.setItems(typeList);
				if(locationReady){
					loadAcvtsIfEmpty();
				}
			}
		} catch (Exception e) {
			Logger.timeTraceError(e);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registrations made in onCreate and requestLocation.
		LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(acvtReceiver);
		MsgCenter.removeListener(MsgType.LOCATION_UPDATED, locationListener);
	}
	/**
	 * Mutable category entry for the side list: a display name, the tree code used as the
	 * request's activity type and cache key, and a selection flag.
	 */
	protected class TypeItem{
		String name;
		boolean selected;
		String code;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public boolean isSelected() {
			return selected;
		}
		public String getCode() {
			return code;
		}

		/**
		 * Two items are equal only when this item's code is non-null and equals the other's code;
		 * the name and selection flag are ignored. The argument is cast to TypeItem without a type
		 * check.
		 */
		@Override
		public boolean equals(Object o) {
			if(o!=null){
				if(getCode() != null && getCode().equals(((TypeItem) o).getCode())){
					return true;
				}
			}

			return false;
		}
	}
}
