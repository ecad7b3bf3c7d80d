/*
 * Shows the coupons listed as children of the page's tree item in a pager, with one page for each
 * child that has a background or top image URL. onViewReady inflates a page view per coupon and
 * queues its image URLs for preload. refreshPages rebuilds the page list when the counts differ,
 * and updateCouponImages binds a bitmap and a click handler to each page, picking the used or
 * unused image from the coupon store. Tapping an unused coupon opens a password dialog. A correct
 * password marks the coupon used, records a stat event and refreshes the pages so the used image
 * appears. onPause empties the page lists so the next refresh rebuilds them.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserCouponStore;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * Shows coupons in a pager; a coupon is redeemed by entering its password.
 */
public class FV_5000_CouponListView extends ResourcePageBase {
	public ViewPager viewPager;
	/**
	 * Keyed by tree code and insertion-ordered, so pages follow the order of the child codes; a
	 * repeated code replaces the earlier view.
	 */
	private LinkedHashMap<String, View> couponItemViews;
	private CirclePageIndicator pageIndicator;
	private CouponPagerAdapter pagerAdapter;
	private View rootView;
	private List<View> pageViews;
	private Map<String, CouponInfo> couponInfoMap;
	private UserCouponStore userCouponStore;

	static class CouponInfo {
		public String title;
		public String description;

		public CouponInfo(String t, String d) {
			title = t;
			description = d;
		}
	}

	/**
	 * A new instance is made for each coupon every time updateCouponImages runs. Its dialog view
	 * is inflated once in the constructor and reused for every tap on that instance.
	 */
	class CouponUseClickListener implements
			View.OnClickListener {
		private ResourceNode coupon;
		private View dialogView;
		private TextView titleView;
		private TextView descriptionView;
		private EditText pwdEditText;

		public CouponUseClickListener(ResourceNode coupon) {
			this.coupon = coupon;

			dialogView = LayoutInflater.from(hostActivity).inflate(
					R.layout.wincrm_dlg_use_coupon_layout, null);
			titleView = (TextView) dialogView
					.findViewById(R.id.use_coupon_title);
			titleView.setText(coupon.getResName());

			descriptionView = (TextView) dialogView
					.findViewById(R.id.use_coupon_des);
			String value = coupon.getResDesc();
            // Turns literal backslash-r and backslash-n sequences into real line breaks, so
            // "a\\nb" shows as two lines; a null description is passed through unchanged.
            String title = value != null ? value.replace("\\r", "\r").replace("\\n",
                            "\n") : value;
			descriptionView.setText(title);

			pwdEditText = (EditText) dialogView
					.findViewById(R.id.use_coupon_pwd_et);
		}

		@Override
		public void onClick(View v) {
            // Taps on a coupon already marked used are ignored and no dialog opens.
            if (!userCouponStore
					.isCouponUsed(coupon.getTreeCode())) {
				DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
				options.contentView = dialogView;

				options.negativeText = hostActivity
						.getString(R.string.submit);
				options.positiveButton = new BaseDialog.DialogCallback() {
					@Override
					public void onAction(BaseDialog dlg) {

						String password = pwdEditText.getText().toString()
								.trim();
						// The trimmed input must exactly match the coupon's sap code, case
						// included. On a mismatch the dialog stays open and a toast names the
						// coupon.
						if (!password.equals(coupon.getSapCode())) {

							String fmt = hostActivity
									.getString(R.string.mmbr_coupon_err_pwd,
											coupon.getResName());
							ToastHelper.showMessage(hostActivity, fmt);
							return;
						}

						dlg.dismiss();

						String code = coupon.getTreeCode();
						// The coupon is marked used before refreshPages, so updateCouponImages
						// then loads the used image for it.
						userCouponStore.markCouponUsed(code);

						WinStatUtils
								.addEvent(hostActivity, "FC_GET_COUPON", coupon.getResName());
						
						refreshPages();

						String fmt = hostActivity
								.getString(R.string.mmbr_coupon_used_succ,
										coupon.getResName());
						ToastHelper.showMessage(hostActivity, fmt);
						// Clears the field because this same dialog view is shown again on the
						// next tap.
						pwdEditText
								.getText()
								.clear();
					}
				};
				options.positiveCallback = new Runnable() {
					@Override
					public void run() {
						// The other dialog action also clears any typed password.
						pwdEditText.getText().clear();
					}
				};
				DialogFactory.createMessageDialog(hostActivity, options);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onBitmapLoaded(int what, String requestUrl, Bitmap bm) {
		// Loads reported with what values 160 or 161 do not refresh; any other completed load
		// rebinds the images.
		if (what != 161 && what != 160) {
			refreshPages();
		}
	}

	@Override
	public void onCreate(Activity hostActivity, Bundle savedInstanceState) {
		super.onCreate(hostActivity, savedInstanceState);

		rootView = inflater.inflate(
				R.layout.wincrm_acvt_cmmn_fv_5000_view_layout, null);
		titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
		titleBar.setBackBtnVisiable(View.GONE);

		pageIndicator = (CirclePageIndicator) rootView
				.findViewById(R.id.indicator);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		pageViews = new ArrayList<View>();
		couponItemViews = new LinkedHashMap<String, View>();

		pagerAdapter = new CouponPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(viewPager);

		couponInfoMap = new HashMap<String, CouponInfo>();
		// The store is fetched last, but refreshPages and the click listeners need it, so they
		// must not run before onCreate.
		userCouponStore = UserCouponStore.getInstance(this.hostActivity);
	}

	@Override
	public void onLoadFinished() {
		refreshPages();
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// With both emptied, the next refreshPages finds zero pages, calls onViewReady and
		// inflates fresh page views.
		pageViews.clear();
		couponItemViews.clear();
	}

	@Override
	protected void onViewReady() {
		ArrayList<String> imageUrls = new ArrayList<String>();

		// A child is skipped when its config is null or when both of its URLs are empty.
		List<String> codes = pageItem.getChildCodes();
		for (String code : codes) {
			try {
				TreeItem item = TreeItem.getOrLoad(code);
				ResourceNode coupon = null;
				coupon = item.getConfig();
				if (coupon != null) {
					String bgurl = coupon.getResUrl();
					String topurl = coupon.getResSubUrl();

					if (TextUtils.isEmpty(bgurl)
							&& TextUtils.isEmpty(topurl)) {
						continue;
					}

					if (!TextUtils.isEmpty(bgurl)) {
						imageUrls.add(bgurl);
					}

					if (!TextUtils.isEmpty(topurl)) {
						imageUrls.add(topurl);
					}

					couponInfoMap.put(item.getTreeCode(), new CouponInfo(bgurl,
							topurl));

					View view = inflater.inflate(
							R.layout.wincrm_item_mmbr_5000_coupon, null);
					couponItemViews.put(item.getTreeCode(), view);

				}
			} catch (ContentDao.DaoException de) {
                Logger.timeTraceError(de);
			} catch (JSONException je) {
                Logger.timeTraceError(je);
            }
		}

		preloadUrls(imageUrls);
	}

	class CouponPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Returns the page view itself, which is what lets the identity test in isViewFromObject
		 * match it.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View filpView, int position, Object obj) {
			((ViewPager) filpView).removeView(pageViews.get(position));
		}

		@Override
		public void startUpdate(View view) {

		}

		@Override
		public void finishUpdate(View view) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * updateCouponImages runs before onViewReady. On a first refresh with no page views yet it
	 * binds nothing, and images are bound on a later refresh, for example one triggered from
	 * onBitmapLoaded.
	 */
	private void refreshPages() {
		updateCouponImages();

		if (pageItem != null) {
			if (pageViews.size() == 0) {
				onViewReady();
			}

			// Replaces the pages only when the counts differ: 3 coupon views and 0 pages copies in
			// all 3, in map order.
			if (pageViews.size() != couponItemViews.size()) {
				pageViews.clear();
				pageViews.addAll(couponItemViews.values());
			}

		}

		pagerAdapter.notifyDataSetChanged();
		pageIndicator.redraw();
	}

	private void updateCouponImages() {	
		List<String> codes = pageItem.getChildCodes();		
		for (String code : codes) {			
			try {
				TreeItem treeItem = TreeItem.getOrLoad(code);
				// Codes without an inflated page view are skipped, including those onViewReady
				// left out.
				View coupon = couponItemViews.get(treeItem.getTreeCode());
				if (coupon == null || hostActivity == null) {
					continue;
				}
				
				Bitmap bp = null;
				if (userCouponStore.isCouponUsed(treeItem.getTreeCode())) {
					bp = loadActionImage(treeItem,
							ResourcePaths.ResourceType.ressub);
				} else {
					bp = loadActionImage(treeItem,
							ResourcePaths.ResourceType.res);
				}
				
				ResizeableImageView view = (ResizeableImageView) coupon
						.findViewById(R.id.imgView);
				ResourceNode node = treeItem.getConfig();
				view.setOnClickListener(new CouponUseClickListener(node));
				if (bp != null) {
					view.setImageBitmap(bp);
					// Scales the view to screen width while keeping the aspect ratio, using
					// integer math. A 400×200 bitmap on a 1080 px screen gives 1080*200/400 = 540.
					int viewHeight = getScreenWidth()
							* bp.getHeight() / bp.getWidth();
					view.resize(getScreenWidth(), viewHeight);
				}
			} catch (ContentDao.DaoException de) {
                Logger.timeTraceError(de);
            } catch (JSONException je) {
                Logger.timeTraceError(je);
            }
		}
	}
}
