/*
 * Builds one swipeable page for each child of pageItem. onViewReady inflates a panel per child
 * into viewCache and starts image loading. onLoadFinished, and every bitmap load except protocol
 * codes 160 and 161, call fillPages, which copies the cached panels into pageViews once and binds
 * the indicator. The pager adapter then binds each panel's image, tap navigation and button
 * visibility by position. Request results are posted to pageHandler and handled in
 * onHandleMessage, while vote results reach VoteHandler as toasts. Auto-advance is a runnable on
 * the base handler, posted after a delay read from the page config.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.award.RecordTypeRequest;
import net.zenvotro.component.protocol.business.TreeCodeRequest;
import net.zenvotro.component.protocol.business.TreeNodeCreateRequest;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.store.TreecodeDao;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.MenuItem2.ExecType;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.TouchImageView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the children of pageItem as swipeable pages in a ViewPager, with one cached panel per
 * child. It also drives optional auto-advance, the collect, jump and vote buttons,
 * and a "chat" promotion mode that hands the current page's URL back through TempData.
 */
public class FV_5000_HorizontalView extends ResourcePageBase implements OnClickListener {

	/** page parameters **/
	private View rootView;


	/** view components **/
	private List<View> pageViews;
	/**
	 * Keyed by child position. Insertion order is kept so that pageViews, built from values(), follows
	 * child order. Each child has its own panel, even when children share a URL.
	 */
	private LinkedHashMap<String, View> viewCache = new LinkedHashMap<String, View>();
	private ResItemViewBuilder pageHelper;
	public ViewPager viewPager;
	private LinearLayout pageNumberLayout;
	private TextView currentNumberView;
	private TextView totalNumberView;
	private CirclePageIndicator indicator;
	private ImageView jumpButton;
	private ImageView voteButton;
	private ImagePagerAdapter pagerAdapter;

	/**
	 * Milliseconds between auto-advances. It stays 0 unless the config price is positive, and 0
	 * turns both scheduling and cancelling into no-ops.
	 */
	private long autoPlayDelay;
	/**
	 * 1-based number of the current page, as written into currentNumberView.
	 */
	private String pageNumberText = " ";
	private Context context = null;
	private VoteHandler messageHandler = null;


	/**
	 * 0 shows a "current/total" page number, 1 uses the indicator's bottom view. It must be set
	 * before initPageIndicator reads it.
	 */
	private int displayMode = 0;
	/**
	 * Value of the chat_promotion bundle extra. The value "chat" turns the title bar's right
	 * button into a send button.
	 */
	private String promotionType = null;
	/**
	 * Customer passed in with a chat promotion. It is sent with both promotion requests, and the
	 * chat send button starts a TreeCodeRequest only when it is non-null.
	 */
	private String customerId = null;

	@Override
	public void onCreate(Activity activity, Bundle bundle) {
		super.onCreate(activity, bundle);

		// get context
		context = activity.getApplicationContext();

		// inflate page view
		rootView = inflater.inflate(R.layout.wincrm_acvt_cmmn_fv_5000_view_layout, null);

		// get title bar
		titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
		titleBar.setBackBtnVisiable(View.GONE);

		// get view pager
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		// The adapter reads pageViews.size(), so the list must exist before setAdapter. It stays
		// empty until fillPages fills it.
		pageViews = new ArrayList<View>();
		pagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(pagerAdapter);


		// jump and vote buttons
		jumpButton=(ImageView) rootView.findViewById(R.id.sp2);
		voteButton=(ImageView) rootView.findViewById(R.id.vote);
		jumpButton.setOnClickListener(this);
        voteButton.setOnClickListener(this);

		// handler to show vote results
		messageHandler = new VoteHandler(activity);

		// This has to run before initPageIndicator, which picks the indicator style from displayMode.
		if (ChannelChecks.usesGalleryIndicator()) {
			displayMode = 1;
		}

		initPageIndicator();

		// When the extra is absent, both promotion fields stay null and updateTitleBar keeps the
		// normal right button.
		if (bundle.containsKey("chat_promotion")) {
			promotionType = bundle.getString("chat_promotion");
			customerId = bundle.getString("customerId");
		}

	}

	/**
	 * The element is looked up from the pager position when the message is handled, not when the
	 * request was sent. dismissLoading runs for every message, and other msg.what values do nothing
	 * more.
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		try {
			int curPosition = viewPager.getCurrentItem();
			TreeItem element = TreeItem.getOrLoad(pageItem.getChildCode(curPosition));
			dismissLoading();

			// Code 197 with arg1 0 leaves the current page's resource URL in TempData under
			// promotion_url and finishes the host activity. Other arg1 values do nothing.
			if (msg.what == 197) {
				if (msg.arg1 == 0) {
					TempData.put("promotion_url", ResourcePaths.getUrlByType(element, pageHelper.getResourceType()));
					hostActivity.finish();
				}
			} else if (msg.what == 198) {

				// For code 198, msg.obj carries the response content as a JSON string. A type of
				// "1" starts a second request, and any other type shows the coupon-sent dialog.
				if (msg.arg1 == 0) {
					JSONObject obj = new JSONObject((String) msg.obj);
					if ("1".equals(obj.getString("type"))) {

						// The result is routed back through pageHandler and handled by this method.
						TreeNodeCreateRequest protocol = new TreeNodeCreateRequest(hostActivity,
								element.getConfig().getTreeCode(), WinAccountManager.getInstance(context).getBaid(null), customerId, element.getConfig().getResName());
						protocol.setListener(new BaseRequest.ProtocolListener() {

							@Override
							public void onProtocolResult(int protocolCode, ResponseParser response, String uiContext) {

								Message msg = pageHandler.obtainMessage(protocolCode);
								msg.arg1 = response.error;
								msg.obj = response.content;
								pageHandler.sendMessage(msg);
							}
						});
						protocol.send(true);
                        showWaitingDialog();
					} else {
						DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
						String message = hostActivity.getString(R.string.mmbr_loreal_coupon_sent);
						options.message = message;
						DialogFactory.createOneButtonDialog(hostActivity, options);
					}
				} else {
					// A non-zero arg1 is an error code. Its message is looked up, and the check-in
					// failure text is used when the lookup gives nothing.
					String errMsg = ErrorCodes.getErrorMessage(msg.arg1);
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = hostActivity.getResources().getString(R.string.mmbr_checkin_fail);
					}
					DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
					options.message = errMsg;
					DialogFactory.createOneButtonDialog(hostActivity, options);
				}

			}
		}  catch (JSONException e) {
			// Load and parse failures are only logged, so no dialog appears for them.
			Logger.timeTraceError(e);
		} catch (DaoException e) {
			Logger.timeTraceError(e);
		}
	}

	@Override
	protected void updateTitleBar(PageLayout layout) {
		super.updateTitleBar(layout);

		// The layout's value becomes the right button title only for frame code FC_3100, on
		// channels that allow it, and only when the value is non-empty.
		if (ChannelChecks.showsLayoutTitleButton() && "FC_3100".equals(fcCode)) {
			if (layout != null && !TextUtils.isEmpty(layout.getRiStUrl())) {
				titleBar.setRightBtnVisiable(View.VISIBLE);
				titleBar.setRightBtnTitle(layout.getRiStUrl());
			}
		}

		// Chat mode is applied after the channel check, so its title and listener replace anything
		// set just above.
		if ("chat".equals(promotionType)) {

			titleBar.setRightBtnVisiable(View.VISIBLE);
			titleBar.setRightBtnTitle(context.getResources().getString(R.string.chat_send));

			titleBar.setRightBtnListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The page is read at click time, so the URL or request matches the page on
					// screen.
					int curPosition = viewPager.getCurrentItem();
					TreeItem element = null;
					try {
						element = TreeItem.getOrLoad(pageItem.getChildCode(curPosition));
					} catch (DaoException e) {
						Logger.timeTraceError(e);
					} catch (JSONException e) {
						Logger.timeTraceError(e);
					}
					// A page with an empty resource description sends its URL straight back.
					// Otherwise the description is sent as a tree code together with the customer,
					// and the reply returns through pageHandler to onHandleMessage.
					if (element == null || TextUtils.isEmpty(element.getConfig().getResDesc())) {
						TempData.put("promotion_url", ResourcePaths.getUrlByType(element, pageHelper.getResourceType()));
						hostActivity.finish();
					} else if (customerId != null) {

						TreeCodeRequest protocol = new TreeCodeRequest(hostActivity, element.getConfig().getResDesc(), customerId);
						protocol.setListener(new BaseRequest.ProtocolListener() {

							@Override
							public void onProtocolResult(int protocolCode, ResponseParser response, String uiContext) {

								Message msg = pageHandler.obtainMessage(protocolCode);
								msg.arg1 = response.error;
								msg.obj = response.content;
								pageHandler.sendMessage(msg);
							}
						});
						protocol.send(true);
						showWaitingDialog();
					}
				}
			});
		}
	}

	// this is to process the press button event
	@Override
	protected void onExecuteAction(TreeItem element) {

		// A collect action stores the current page's child code, not the element's own code. A
		// code that is already stored shows the repeat message instead of being inserted again.
		if (ChannelChecks.supportsCollect() && element != null && element.getAction().getExecType() == ExecType.collect) {
			if (pageItem != null) {
				int curPosition = viewPager.getCurrentItem();
				String nodeId = pageItem.getChildCode(curPosition);

				TreecodeDao mDao = new TreecodeDao();
				mDao.existsTreecode(nodeId);
				if (mDao.existsTreecode(nodeId)) {
					ToastHelper.showMessage(hostActivity.getApplicationContext(), R.string.mmbr_collect_repeat);
				} else {
					if (mDao.insertTreecode(nodeId)) {
						ToastHelper.showMessage(hostActivity.getApplicationContext(), R.string.mmbr_collect_succ);
						// A statistics event is recorded only after a successful insert, named
						// after the parent page's config name.
						WinStatUtils.addEvent(hostActivity.getApplicationContext(), "FV_5000_HorizontalView", pageItem.getConfig().getName());
					} else {
						ToastHelper.showMessage(hostActivity.getApplicationContext(), R.string.mmbr_collect_fail);
					}
				}
			}
		} else if (element != null) {
			// Other non-null actions go to the base handling, and a null element is ignored.
			super.onExecuteAction(element);
		}

	}

	@Override
	protected void onBitmapLoaded(int protocolCode, String uiContext, Bitmap bitmap) {
		// Bitmap results for protocol codes 160 and 161 leave the pages as they are. Any other
		// load refreshes them.
		if (protocolCode != 161 && protocolCode != 160) {
			fillPages();
		}
	}

	/**
	 * Binds the page-number and indicator views. It runs in onCreate, so they exist before any
	 * fillPages. The page number stays hidden until updatePageNumber shows it.
	 */
	private void initPageIndicator() {
		pageNumberLayout = (LinearLayout) rootView.findViewById(R.id.pagenumberpercent);
		pageNumberLayout.setVisibility(View.INVISIBLE);
		currentNumberView = (TextView) rootView.findViewById(R.id.currentnumber);
		totalNumberView = (TextView) rootView.findViewById(R.id.totalnumber);

		RelativeLayout controllerLayout = (RelativeLayout) rootView.findViewById(R.id.horizontalviewcontrolllayout);
		// Brought to the front of its parent so the arrows and indicator draw over sibling views.
		controllerLayout.bringToFront();
		indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		ImageView leftController = (ImageView) rootView.findViewById(R.id.leftcontorller);
		ImageView rightController = (ImageView) rootView.findViewById(R.id.rightcontroller);
		indicator.setLeftImageClick(leftController);
		indicator.setRightImageClick(rightController);
		indicator.setBottomCurrentView(currentNumberView);

		// mode 0 shows the page number instead of the bottom indicator view
		if (displayMode == 0) {
			indicator.setBottomViewVisiable(false);
		} else {
			indicator.setBottomViewVisiable(true);
			// Gallery-style channels get selected type 1 and a fixed indicator color.
			if (ChannelChecks.usesGalleryIndicator()) {
				indicator.setSelectedType(1);
				indicator.setIndicatorColor(Color.parseColor("#BEBEBE"));
			}
		}
	}

	/**
	 * Pages are filled only once, when pageItem is set and pageViews is still empty; later calls
	 * only refresh the adapter. pageItem must be non-null before this runs, because updatePageNumber
	 * reads it first.
	 */
	private void fillPages() {

		updatePageNumber();

		if ((pageItem != null) && (pageViews.size() == 0)) {
			// The indicator is bound to the pager only after the adapter has a count, and is then
			// redrawn for it.
			pageViews.addAll(viewCache.values());
			pagerAdapter.notifyDataSetChanged();
			indicator.setViewPager(viewPager);
			indicator.redraw();
			dismissLoading();
		} else {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	private void updatePageNumber() {

		// The page number shows only in mode 0 with more than one child. For example, on the third
		// of 5 pages it reads 3 and /5. Nothing here hides it again.
		if (pageItem.copyChildCodes().size() > 1 && displayMode == 0) {
			pageNumberLayout.setVisibility(View.VISIBLE);
			pageNumberText = viewPager != null ? String.valueOf(viewPager.getCurrentItem() + 1) : "1";
			currentNumberView.setText(pageNumberText);
			totalNumberView.setText("/" + pageItem.copyChildCodes().size());
		}
	}

	@Override
	public void onLoadFinished() {
		fillPages();
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The panels and their bitmaps stay for the resumed page. Pending handler messages are
		// dropped, which stops auto-play until onStop posts it again.
		if (pageHelper != null) {
			pageHelper.release();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onViewReady() {

		// Builds one panel per child. A child that fails to load is logged and skipped.
		pageHelper = new ResItemViewBuilder(pageItem, hostActivity.getScreenWidth());
		// Passes the builder's resource type to the base page. The same type is used for every URL
		// and image load in this class.
		setResourceType(pageHelper.getResourceType());

		// generate view set and save into view cache
		for (int i = 0; i < pageItem.copyChildCodes().size(); i++) {
			try {
				TreeItem element = TreeItem.getOrLoad(pageItem.getChildCode(i));
				String image = ResourcePaths.getUrlByType(element, pageHelper.getResourceType());

				// Keys are positions written as strings. A position that is already cached keeps
				// its panel, so a later onViewReady does not inflate a second one.
				if (!viewCache.containsKey(String.valueOf(i))) {
					View view = inflater.inflate(R.layout.wincrm_item_cmmn_gift_layout, null);
					viewCache.put(String.valueOf(i), view);
				}
			} catch (DaoException e) {
				Logger.timeTraceError(e);
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}
		}

		reloadImages();

		if (pageItem != null) {
			// The config's price field serves as the auto-play pause in seconds. For example, 2.5
			// gives 2500 ms, while 0 or less leaves the earlier delay in place.
			float pauseInSecond = pageItem.getConfig().getPrice();
			if (pauseInSecond > 0) {
				autoPlayDelay = (long) (pauseInSecond * 1000);
			}
		}
		// Does nothing while no delay is set.
		scheduleAutoPlay();
	}

	/**
	 * One page per entry in pageViews. The panel for a position is found by that position.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count is 0 until fillPages copies the panels, so the pager shows no pages before
			// then.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its panel view itself.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View view, int position) {

			try {
				// set image view
				TreeItem element = TreeItem.getOrLoad(pageItem.getChildCode(position));
				String image = ResourcePaths.getUrlByType(element, pageHelper.getResourceType());
				// The panel is taken from viewCache by position key, while the view added below is
				// taken from pageViews at the same position.
				View imagePanel = viewCache.get(String.valueOf(position));


				if (imagePanel != null && hostActivity != null) {
					TouchImageView imageView = (TouchImageView) imagePanel.findViewById(R.id.imgView);
					// Copied into a final local for the click listener. A tap navigates from
					// pageItem to this child.
					final TreeItem item = element;
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							NaviEngine navi = new NaviEngine(pageItem, item, hostActivity);
							navi.doAction();
						}
					});
					// The image is bound again each time the page is instantiated, because
					// destroyItem clears it.
					loadImageInto(element, pageHelper.getResourceType(), imageView);
				}

				// add into views
				((ViewPager) view).addView(pageViews.get(position));
				// The jump and vote codes are read for the pager's current item, not for the
				// position being built.
				if (ChannelChecks.supportsCollect()) {
					String jumpCode = getJumpCode();
					String voteCode = getVoteCode();
					if (jumpCode.equals("")&& jumpCode.length()<=0) {
						jumpButton.setVisibility(View.GONE);
					}else{
						jumpButton.setVisibility(View.VISIBLE);
					}
					if (voteCode.equals("")&& voteCode.length()<=0) {
						voteButton.setVisibility(View.VISIBLE);
					}else{
						voteButton.setVisibility(View.GONE);
					}
				}

			} catch (DaoException e) {
				Logger.timeTraceError(e);
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}

			// The returned object is the panel itself, which is what isViewFromObject compares
			// against.
			return pageViews.get(position);
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			// The bitmap is recycled when its page leaves the pager, and instantiateItem loads it
			// again when the page comes back.
			TouchImageView imageView = (TouchImageView) pageViews.get(position).findViewById(R.id.imgView);
			if (imageView != null) {
				Drawable d = imageView.getDrawable();
				if (d != null && d instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}

				}
				// Clearing the image stops the view from drawing the recycled bitmap.
				imageView.setImageBitmap(null);
			}
			((ViewPager) view).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means no adapter state is saved.
			return null;
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		}
	}

	private Runnable autoPlayRunnable = new Runnable() {

		@Override
		public void run() {
			// Moves one page forward and wraps from the last page to the first. For example, with
			// 4 pages, position 3 goes to 0.
			int nextpage = viewPager.getCurrentItem();
			if (nextpage == adapter.getCount() - 1) {
				nextpage = 0;
			} else {
				nextpage++;
			}
			viewPager.setCurrentItem(nextpage, true);
		}
	};

	private void scheduleAutoPlay() {
		if (autoPlayDelay > 0) {
			// Removing first keeps at most one advance pending, so a repeated call restarts the
			// delay instead of stacking another run.
			handler.removeCallbacks(autoPlayRunnable);
			handler.postDelayed(autoPlayRunnable, autoPlayDelay);
		}
	}

	private void cancelAutoPlay() {
		if (autoPlayDelay > 0) {
			handler.removeCallbacks(autoPlayRunnable);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		scheduleAutoPlay();
	}

	@Override
	public void onStop() {
		super.onStop();
		scheduleAutoPlay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending advance so it cannot move the pager after destruction.
		cancelAutoPlay();
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		cancelAutoPlay();
	}

	@Override
	public void onClick(View view) {
		// Views are compared by identity. The jump uses the sap code from the current page's
		// config.
		if (jumpButton==view) {
			NaviTreecodeJump jump=new NaviTreecodeJump(hostActivity);
			jump.doJump(getJumpCode());
		}else if (voteButton==view) {
			sendVote();
		}
	}
	private void sendVote(){
		// Nothing is sent without a current user. The local customerId shadows the field, which
		// holds the chat promotion customer.
		CustomerInfo customer = new UserManager(hostActivity.getApplicationContext()).getCurrentUser();
		if(customer != null){
			String customerId = customer.getCustomerId();
			// The current page's tree code is sent with the fixed record type "393".
			RecordTypeRequest recordRequest = new RecordTypeRequest(context, getCurrentResCode(), "393", customerId);
			recordRequest.setListener(protocolCallback);
			recordRequest.send(true);
		}
	}
	/**
	 * A static handler with its own Activity reference. protocolCallback posts to it with the
	 * response error as msg.what: 0 shows the success toast, and any other code shows that code's
	 * error message.
	 */
	private static class VoteHandler extends Handler{
		private Activity activity;

		public VoteHandler(Activity activity){
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 0:
					ToastHelper.showMessage(activity.getApplicationContext(), R.string.qa_vote_success);
					break;
				default:
					ToastHelper.showMessage(activity.getApplicationContext(), ErrorCodes.getErrorMessage(msg.what));
					break;
			}
		}
	}
	private String getCurrentResCode(){
		String code = null;
		// Returns null when pageItem is unset or the current child fails to load.
		if (pageItem != null) {
			int curPosition = viewPager.getCurrentItem();
			try {
				code = TreeItem.getOrLoad(pageItem.getChildCode(curPosition)).getTreeCode();
			} catch (DaoException e) {
				Logger.timeTraceError(e);
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}
		}
		return code;
	}
	
	/**
	 * Returns null when pageItem is unset or the current child fails to load.
	 */
	private String getJumpCode() {
    	String treecode=null;
    	if (pageItem != null) {
			int curPosition = viewPager.getCurrentItem();
			try {
				treecode=TreeItem.getOrLoad(pageItem.getChildCode
						(curPosition)).getConfig().getSapCode();
			} catch (DaoException e) {
				Logger.timeTraceError(e);
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}
		}
		return treecode;
	}
	//取评价code
	private String getVoteCode() {
		String votetreecode=null;
    	if (pageItem != null) {
			int curPosition = viewPager.getCurrentItem();
			try {
				votetreecode=TreeItem.getOrLoad(pageItem.getChildCode
						(curPosition)).getConfig().getReply();
			} catch (DaoException e) {
				Logger.timeTraceError(e);
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}
		}
		return votetreecode;
	}
	BaseRequest.ProtocolListener protocolCallback = new BaseRequest.ProtocolListener() {

		@Override
		public void onProtocolResult(int protocolCode, ResponseParser response, String uiContext) {
			// Negative error values are dropped, so they produce no toast. 0 and positive codes
			// become the message's what.
			if( response.error >=0 )
				messageHandler.sendEmptyMessage(response.error);
		}
	};
}
