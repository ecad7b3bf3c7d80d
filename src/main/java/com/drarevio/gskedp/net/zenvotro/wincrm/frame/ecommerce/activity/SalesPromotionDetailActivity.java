/*
 * Shows a sales promotion and lets the user pick a dealer and, unless it is a new-user promotion,
 * a store before joining it. The promotion comes from the launching intent's "bundledata" bundle
 * under "acvt". Without it, a detail request keyed by the customer id and the navigation node's
 * activity code fetches it. Either way, bindPromotion inflates a header and a selection/commit
 * panel into the container and starts the image load. Dealer and store pickers report back through
 * onActivityResult. Commit asks for confirmation and then calls joinActivity, whose callback
 * reports the outcome. On success, commitAndFinish updates the promotion, sends local broadcasts
 * and navigates away; a local finish broadcast closes this screen.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.GskCommBaseActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.scan.SalesAcvtScannerActivity;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.CrmProtocolManager;

import java.util.ArrayList;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.M359DrugStore;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.protocol.datamodle.Dealer;
import net.zenvotro.component.protocol.datamodle.SimpleListHolder;
import net.zenvotro.component.protocol.e.ActivityDetailRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonStyle;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winscanner.old.UiThread;

public class SalesPromotionDetailActivity extends GskCommBaseActivity implements
		View.OnClickListener {

	/**
	 * Created on the first image load and reused; it reports through imageCallback.
	 */
	private ImageLoader imageLoader;
	/**
	 * Points at the image view of whichever header was inflated. It is made visible only once the
	 * image arrives.
	 */
	private ImageView acvtImageView;
	private ArrayList<String> imageUrls;
	private LinearLayout container;
	private ProgressDialog2 loadingDialog;

	/**
	 * Closes this screen when the "<package>.GSKEDP.FINISH" local broadcast arrives. It is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SalesPromotionDetailActivity.this.finish();
		}
	};

	/**
	 * Set when the promotion's remark starts with "NEW_USER". It switches the header layout, hides
	 * the store picker, skips the store check, changes the statistics events and replaces the
	 * success text.
	 */
	private boolean isNewUser = false;

	private TextView selectDealerTv, selectStoreTv;
	private TextView scanIllustrateTv;
	/**
	 * Set from the dealer picker's result; required before store selection and before commit.
	 */
	private Dealer selectedDealer;
	/**
	 * Set from the store picker's result; required for commit unless isNewUser is true.
	 */
	private M359DrugStore selectedStore;

	private Button commitBtn;

	private ProdDetail promotion;
	private ActivityDetailRequest detailRequest;
	/**
	 * Copied from the promotion in bindPromotion; acvtName also becomes the screen title.
	 */
	private String acvtName, acvtTime, content, scanDate, packNorms,
			countRequirement, discountAward, imageUrl;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the promotion arrived with the intent, false after a fetched one is bound. Only
	 * when it is false can rating "1" replace the pickers with the scan link.
	 */
	private boolean isLocal = true;
	private Activity activity = this;

	private void initViews() {
		container = (LinearLayout) findViewById(R.id.lly);
		Bundle bundle = getIntent().getBundleExtra("bundledata");
		if (bundle != null) {
			// Leaves promotion null when there is no bundle; onCreate treats that as the signal to
			// fetch it.
			promotion = (ProdDetail) bundle.get("acvt");
		}
	}

	private void bindPromotion() {

		// 设置 活动信息
		acvtName = promotion.getName();
		// The getters map onto the displayed fields as follows: time from original price, content
		// from size, scan date from spec, pack norms from color, count requirement from unit,
		// award from weight.
		acvtTime = promotion.getOriginalPrice();
		imageUrl = promotion.getThumbnail();
		content = promotion.getSize();
		scanDate = promotion.getSpec();
		packNorms = promotion.getColor();
		countRequirement = promotion.getUnit();
		discountAward = promotion.getWeight();

		// The remark must be non-null, since startsWith is called on it.
		if (promotion.getRemark().startsWith("NEW_USER")) {
			isNewUser = true;
		}
		// The new-user header shows only the name and the award text; the other header shows every
		// field.
		if (isNewUser) {
			setPageInfoWithExtra("FC_NewUserSalesActivitiesApply", null, null,getString(R.string.FC_NEWUSER_DISCOUNT_RAWARD));
			View headView = layoutInflater.inflate(
					R.layout.acvt_sales_promotion_newuser_head_layout, null);
			TextView acvtNameTV = (TextView) headView
					.findViewById(R.id.newAcvtName);// 活动名称
			TextView acvtRulesTV = (TextView) headView
					.findViewById(R.id.newAcvtRules);// 享受规则
			acvtNameTV.setText(acvtName);
			acvtRulesTV.setText(discountAward);
			acvtImageView = (ImageView) headView.findViewById(R.id.newAcvtNameIV);

			container.addView(headView);
		} else {
			setPageDescription(getString(R.string.SalesPromotionDetail));
			setPageInfo("FC_SalesActivitiesApply", null, null);
			View headView = layoutInflater.inflate(
					R.layout.acvt_sales_promotion_head_layout, null);
			TextView acvtNameTV = (TextView) headView
					.findViewById(R.id.introInfoTV);// 活动名称
			TextView acvtTimeTV = (TextView) headView
					.findViewById(R.id.timeInfoTV);// 活动时间
			TextView contentTV = (TextView) headView
					.findViewById(R.id.contentInfoTV);// 参与要求
			TextView acvtScanDateTV = (TextView) headView
					.findViewById(R.id.acvtScanDateInfoTV);// 扫码日期
			TextView acvtPackNormsTV = (TextView) headView
					.findViewById(R.id.acvtPackNormsInfoTV);// 产品规格
			TextView acvtCountReqTV = (TextView) headView
					.findViewById(R.id.acvtCountReqInfoTV);
			TextView acvtDiscountAwardTV = (TextView) headView
					.findViewById(R.id.acvtDiscountAwardInfoTV);
			acvtNameTV.setText(acvtName);
			acvtTimeTV.setText(acvtTime);
			contentTV.setText(content);
			acvtScanDateTV.setText(scanDate);
			acvtDiscountAwardTV.setText(discountAward);
			acvtPackNormsTV.setText(packNorms);
			acvtCountReqTV.setText(countRequirement);
			acvtImageView = (ImageView) headView.findViewById(R.id.acvtNameIV);

			container.addView(headView);
		}

		View commitView = layoutInflater.inflate(
				R.layout.wgt_sales_promotion_select_commit_layout, null);

		selectDealerTv = (TextView) commitView.findViewById(R.id.select_dealer);
		selectStoreTv = (TextView) commitView.findViewById(R.id.select_store);
		scanIllustrateTv = (TextView) commitView.findViewById(R.id.scan_illustrate);
		commitBtn = (Button) commitView.findViewById(R.id.commit);
		// Local promotions always show the pickers and the commit button. Fetched ones with rating
		// "1" show only the scan link, which opens the scanner with the promotion and finishes
		// this screen.
		if (isLocal) {
			selectDealerTv.setVisibility(View.VISIBLE);
			selectStoreTv.setVisibility(View.VISIBLE);
			scanIllustrateTv.setVisibility(View.GONE);
			commitBtn.setVisibility(View.VISIBLE);
			commitBtn.setText(R.string.commit);
		} else {
			if ("1".equals(promotion.getRating())) {
				selectDealerTv.setVisibility(View.GONE);
				selectStoreTv.setVisibility(View.GONE);
				scanIllustrateTv.setVisibility(View.VISIBLE);
				commitBtn.setVisibility(View.GONE);
				scanIllustrateTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle extraBundle = new Bundle();
						extraBundle.putSerializable("acvt", promotion);
						Intent i = new Intent(activity, SalesAcvtScannerActivity.class);
						i.putExtra("bundledata", extraBundle);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						NaviEngine.doJumpForwardFinish(activity, i);
					}
				});
			} else {
				selectDealerTv.setVisibility(View.VISIBLE);
				selectStoreTv.setVisibility(View.VISIBLE);
				scanIllustrateTv.setVisibility(View.GONE);
				commitBtn.setVisibility(View.VISIBLE);
				commitBtn.setText(R.string.commit);
			}
		}
		View commitAlertView = commitView
				.findViewById(R.id.newuser_commit_alert);
		// Applied after the visibility choice above, so a new-user promotion hides the store
		// picker in every branch and shows the alert view.
		if (isNewUser) {
			selectStoreTv.setVisibility(View.GONE);
			commitAlertView.setVisibility(View.VISIBLE);
		}

		selectDealerTv.setOnClickListener(this);
		selectStoreTv.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		container.addView(commitView);

		// The image loads only when a thumbnail URL exists; the list holds just that one URL.
		if (imageUrl != null) {
			imageUrls = new ArrayList<String>();
			imageUrls.add(imageUrl);
			loadPromotionImage();
		}
	}

	private void registerFinishReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		IntentFilter intentFilter = new IntentFilter();
		// commitAndFinish sends this same action, so this instance finishes on its own broadcast
		// as well as on others'.
		intentFilter.addAction(getPackageName() + ".GSKEDP.FINISH");
		localBroadcastManager.registerReceiver(finishReceiver, intentFilter);
	}

	private void loadPromotionImage() {
		// Posted to the UI thread because showLoading creates a dialog. The requested size is the
		// screen width with a height of 0.
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				showLoading();
				if (imageLoader == null) {
					imageLoader = new ImageLoader(activity);
					imageLoader.setListener(imageCallback);
				}
				imageLoader.loadImages(imageUrls, new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils.getScreenWidth(activity), 0), null);
			}
		});
	}

	private void showLoading() {
		// Hides any previous loading dialog first, so at most one shows even though each call
		// creates a new one.
		hideLoading();
		loadingDialog = new ProgressDialog2(activity, null, getString(R.string.tag_loading));
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
	}

	private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
		@Override
		public void onStateChanged(int iState) {

		}

		@Override
		public void onImageLoaded(int iResult, String strUrl, Bitmap bmp) {
			hideLoading();
			// Only a result of 150 makes the image visible; any other result just removes the
			// loading dialog.
			if (iResult == 150) {
				acvtImageView.setVisibility(View.VISIBLE);
				acvtImageView.setImageBitmap(bmp);
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the current selection unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		// 20161 and 20162 are the request codes that onClick uses to launch the dealer and store
		// pickers.
		case 20161:
			selectedDealer = (Dealer) data
					.getSerializableExtra("m281item");
			if (selectedDealer != null) {
				selectDealerTv.setText(selectedDealer.getDealerName());
			}
			break;
		case 20162:
			selectedStore = data.getParcelableExtra("359drugstore");
			if (selectedStore != null) {
				selectStoreTv.setText(selectedStore.getStoreName());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_dealer: {
			Intent intent = new Intent(this, SelectDealerActivity.class);
			// Province and city are prefilled only when user info exists; the picker opens either
			// way.
			CustomerInfo user = UserManager.getUserInfo(activity);
			if (user != null) {
				Bundle bundle = new Bundle();
				bundle.putString("province", user.getProvince());// 传入初始的省份
				bundle.putString("city", user.getCity());// 传入初始的城市
				bundle.putBoolean("activity", true);// 是否是活动预约的标识
				intent.putExtras(bundle);
			}

			NaviEngine.doJumpForwardWithResult(activity, intent, 20161);
			if (isNewUser) {
				WinStatUtils.addEvent(activity,"FC_NewUserSalesActivitiesApplySelectDealerClick",
						activity.getString(R.string.userbehavior_saleprom_selectDealer));
			} else {
				WinStatUtils.addEvent(activity,"FC_SalesActivitiesApplySelectDealerClick",
						activity.getString(R.string.userbehavior_saleprom_selectDealer));
			}

			break;
		}
		case R.id.select_store: {
			// The store picker needs a chosen dealer, which it receives under "m281item".
			if (selectedDealer == null) {
				OneButtonOptions option = new OneButtonOptions();
				option.title = getString(R.string.gsk_tishi);
				option.message = getString(R.string.dealar_null);
				DialogFactory.createOneButtonDialog(activity, option);
			} else {
				Intent intent = new Intent(this, SalesCheckStoreActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("m281item", selectedDealer);
				bundle.putBoolean("activity", true);
				intent.putExtras(bundle);
				NaviEngine.doJumpForwardWithResult(activity, intent,
						20162);
			}
			// Logged on every store click, even when the missing-dealer notice is shown.
			WinStatUtils.addEvent(activity,"FC_SalesActivitiesApplySelectStoreClick",
					activity.getString(R.string.userbehavior_saleprom_SelectStore));
			break;
		}
		case R.id.commit: {
			if (selectedDealer == null) {
				OneButtonOptions option = new OneButtonOptions();
				option.title = getString(R.string.gsk_tishi);
				option.message = getString(R.string.dealar_null);
				DialogFactory.createOneButtonDialog(activity, option);
				return;
			}

			// New users may commit without a store.
			if (!isNewUser && selectedStore == null) {
				OneButtonOptions option = new OneButtonOptions();
				option.title = getString(R.string.gsk_tishi);
				option.message = getString(R.string.acvtstore_null);
				DialogFactory.createOneButtonDialog(activity, option);
				return;
			}

			// New users send an empty union code; everyone else sends the selected store id.
			final String unionCode = isNewUser ? "" : selectedStore.getStoreId();
			// For rating "1", a sortIndex of 1 or more shows only a notice and sends nothing. A
			// sortIndex of 0 asks for confirmation, and its negative callback sends the join.
			if ("1".equals(promotion.getRating())) {
				if (promotion.getSortIndex() >= 1) {
					OneButtonOptions option = new OneButtonOptions();
					option.title = getString(R.string.gsk_tishi);
					option.message = getString(R.string.check_and_no_commit);
					DialogFactory.createOneButtonDialog(activity, option);
				} else {
					MessageOptions option = new MessageOptions();
					option.title = getString(R.string.alert_title);
					option.message = getString(R.string.check_and_once_alert_commit);
					option.negativeCallback = new Runnable() {
						@Override
						public void run() {
							showProgress(R.string.subs_wait);
							CrmProtocolManager.getInstance(activity).joinActivity(
									selectedDealer.getDealerId(),
									promotion.getCode(), unionCode,
									commitCallback);
						}
					};
					DialogFactory.buildMessageDialog(activity, option);
				}
			} else {
				MessageOptions option = new MessageOptions();
				option.title = getString(R.string.alert_title);
				option.message = getString(R.string.check_and_commit);
				// The labels are swapped: the negative button reads "yes" and carries the join
				// action.
				option.positiveText = getString(R.string.no);
				option.negativeText = getString(R.string.yes);
				option.negativeCallback = new Runnable() {
					@Override
					public void run() {
						showProgress(R.string.subs_wait);
						CrmProtocolManager.getInstance(activity).joinActivity(
								selectedDealer.getDealerId(),
								promotion.getCode(), unionCode, commitCallback);
					}
				};
				DialogFactory.buildMessageDialog(activity, option);
			}
			// Logged when the confirmation dialog opens, whatever the user then answers.
			if (isNewUser) {
				WinStatUtils.addEvent(activity,"FC_NewUserSalesActivitiesApplyCommitClick",
						activity.getString(R.string.userbehavior_saleprom_Commit));
			} else {
				WinStatUtils.addEvent(activity,"FC_NewUserDiscountRawardCommitClick",
						activity.getString(R.string.userbehavior_saleprom_Commit));
			}
			break;
		}
		}
	}

	BaseRequest.ProtocolListener commitCallback = new BaseRequest.ProtocolListener() {
		@Override
		public void onProtocolResult(final int status,
				final ResponseParser response, final String description) {
			// The progress dialog is hidden for every reply before the result is handled on the UI
			// thread.
			hideProgress();
			UiThread.post(new Runnable() {
				@Override
				public void run() {
					// A success with a non-empty alertMessage only shows a toast; it neither
					// finishes the screen nor broadcasts.
					if (response.error == 0) {
						String alertMessage = getJsonField(response,
								"alertMessage");
						if (!TextUtils.isEmpty(alertMessage)) {
							ToastHelper.showMessage(activity, alertMessage);
						} else {
							String joinAlertMessage = getJsonField(response,
									"joinalertmessage");
							// For new users, the fixed text always replaces the server's
							// joinalertmessage. For others, subs_ok is used only when that field
							// is null, not when it is empty.
							if (isNewUser) {
								joinAlertMessage = activity
										.getString(R.string.newuser_commit_sucess_alert);
							} else {
								if (joinAlertMessage == null) {
									joinAlertMessage = activity
											.getString(R.string.subs_ok);
								}
							}
							OneButtonOptions option = new OneButtonOptions();
							option.title = getString(R.string.gsk_tishi);
							option.style = OneButtonStyle.SCROLLABLE_MSG;
							option.message = joinAlertMessage;
							option.buttonCallback = new Runnable() {
								@Override
								public void run() {
									commitAndFinish();
								}
							};
							DialogFactory.createOneButtonDialog(activity, option);
							// Sent at once, before the user presses the dialog button that runs
							// commitAndFinish.
							final Intent intent = new Intent();
							intent.setAction("broadcast_action_attend_activity");
							intent.putExtra("attendactivity", promotion);
							sendBroadcast(intent);
						}
					} else if (456002 == response.error) {
						OneButtonOptions option = new OneButtonOptions();
						option.message = getString(R.string.acvt_past_not_join);
						DialogFactory.createOneButtonDialog(activity, option);
					} else if (456017 == response.error
							|| 456019 == response.error) {
						OneButtonOptions option = new OneButtonOptions();
						option.message = getString(R.string.acvt_relate_not_join);
						DialogFactory.createOneButtonDialog(activity, option);
					} else {
						OneButtonOptions option = new OneButtonOptions();
						option.message = getString(R.string.subs_fail);
						DialogFactory.createOneButtonDialog(activity, option);
					}
				}
			});
		}
	};

	private void commitAndFinish() {
		// Example: rating "0" with sortIndex 0 becomes rating "1" with sortIndex 0. Committing
		// that object again passes the check in onClick and raises sortIndex to 1, after which
		// commit is blocked.
		if ("1".equals(promotion.getRating())) {
			promotion.setSortIndex(String.valueOf(promotion.getSortIndex() + 1));
		}
		promotion.setRating("1");
		// The dealer name and id go into extra and supplier, and the store into note and tag, for
		// receivers of the ACVTCHANGED broadcast.
		promotion.setExtra(selectedDealer.getDealerName());
		promotion.setSupplier(selectedDealer.getDealerId());
		if (!isNewUser) {
			promotion.setNote(selectedStore.getStoreName());
			promotion.setTag(selectedStore.getStoreId());
		}

		// The same Intent is sent first as FINISH, which closes this and other registered screens.
		// Its action is then changed and the promotion attached for ACVTCHANGED.
		Intent intent = new Intent();
		intent.setAction(getPackageName() + ".GSKEDP.FINISH");
		LocalBroadcastManager mLbs = LocalBroadcastManager.getInstance(activity);
		mLbs.sendBroadcast(intent);

		intent.setAction(getPackageName() + ".GSKEDP.ACVTCHANGED");
		intent.putExtra("acvt", promotion);
		mLbs.sendBroadcast(intent);

		// New users go back. Others jump by the treecode held in getDiscount when it is non-empty,
		// or else open the scanner with CLEAR_TOP.
		if (isNewUser) {
			NaviEngine.doJumpBack(activity);
		} else {
			Bundle extraBundle = new Bundle();
			extraBundle.putSerializable("acvt", promotion);
			if (!TextUtils.isEmpty(promotion.getDiscount())) {
				new NaviTreecodeJump(activity).setExtraBundle(extraBundle)
						.doJumpAndFinish(activity, promotion.getDiscount());
			} else {
				Intent i = new Intent(activity, SalesAcvtScannerActivity.class);
				i.putExtra("bundledata", extraBundle);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NaviEngine.doJumpForwardFinish(activity, i);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acvt_sales_promotion_detail_layout);

		initViews();
		if (promotion != null) {
			// 如果是本地数据，直接绑定显示活动即可
			isLocal = true;
			bindPromotion();
		} else {
			// 如果是外部打开，请求后台获取活动详情
			detailRequest = new ActivityDetailRequest(this, UserManager.getInstance(AppContext.getContext()).getCurrentUser().getCustomerId(), navNode.getNodeData().getAcvtCode());
			detailRequest.setListener(new BaseRequest.ProtocolListener() {
				@Override
				public void onProtocolResult(int status,
						final ResponseParser response, final String description) {
					hideProgress();
					SimpleListHolder holder = detailRequest.getActivityList();
					// With an empty list nothing is bound and the screen stays without content.
					// Binding and the title update run on the UI thread.
					if (holder.getItems().size() > 0) {
						promotion = holder.getItems().get(0);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isLocal = false;
								bindPromotion();
								titleBar.setTitle(acvtName);
							}
						});
					}

				}
			});
			showProgress(R.string.subs_wait);
			detailRequest.send(true);
		}
		// Registered on both the local and the fetched path, matching the unregister in onDestroy.
		registerFinishReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(finishReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For a fetched promotion, acvtName is still unset at the first resume, so the fetch
		// callback sets the title again after binding.
		titleBar.setTitle(acvtName);
	}

}
