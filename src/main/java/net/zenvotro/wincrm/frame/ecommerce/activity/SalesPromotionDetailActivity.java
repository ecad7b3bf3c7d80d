/*
 * Shows a sales activity passed in as a ProdDetail: its name, two text lines taken from its
 * original-price and price fields, an optional image, and the list of dealers from its promotions.
 * Tapping a dealer opens SalesDealersInfoActivity with that dealer's code and the same ProdDetail.
 * A local FINISH broadcast, which SalesDealersInfoActivity sends after a successful join, closes
 * this page. The receiver is registered in onCreate and removed in onDestroy.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.OptionItem2;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.wincrm.R;

public class SalesPromotionDetailActivity extends WinStatBaseActivity {
	private ListView dealerListView;
	// all dealers
	private List<OptionItem2> dealers;
	private ImageView acvtImageView;
	private ArrayList<String> imageUrls;
	private String imageUrl;
	private DealerAdapter dealerAdapter;
	private Activity activity;
	private ProgressDialog2 loadingDialog;
	private String acvtTitle;
	/**
	 * Read from the original-price field of the activity and shown in the time line.
	 */
	private String timeText;
	/**
	 * Read from the price field and shown in the content line.
	 */
	private String contentText;
	private LocalBroadcastManager broadcastManager;
	private ProdDetail acvt;

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	private ImageLoader imageLoader;

	private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
		public void onStateChanged(int state) {
		}

		// The dialog is dismissed for every result. Only state 150 puts the bitmap into the image
		// view and makes it visible; other states leave the view as the layout set it.
		public void onImageLoaded(int state, String key, Bitmap img) {

			dismissLoading();
			if (state == 150) {
				acvtImageView.setVisibility(View.VISIBLE);
				acvtImageView.setImageBitmap(img);
			}
		}
	};

	private void initViews() {
		Intent intent = getIntent();
		Bundle buddle = intent.getBundleExtra("bundledata");
		TextView introTextView = (TextView) findViewById(R.id.introInfoTV);
		TextView timeTextView = (TextView) findViewById(R.id.timeInfoTV);
		TextView contentTextView = (TextView) findViewById(R.id.contentInfoTV);
		this.dealerListView = (ListView) findViewById(R.id.dealerLV);
		this.acvtImageView = (ImageView) findViewById(R.id.acvtNameIV);
		this.activity = this;

		// The caller must put the activity under "acvt" in the "bundledata" bundle; it is read
		// here without a null check.
		this.acvt = (ProdDetail) buddle.get("acvt");

		this.acvtTitle = (acvt.getName());
		this.timeText = (acvt.getOriginalPrice());
		this.contentText = (acvt.getPrice());
		this.imageUrl = acvt.getThumbnail();
		// Must not be null, because DealerAdapter.getCount reads its size.
		this.dealers = acvt.getPromotions();

		introTextView.setText(acvtTitle);
		timeTextView.setText(timeText);
		contentTextView.setText(contentText);

		// Without a thumbnail, no load starts and no loading dialog appears.
		if (this.imageUrl != null) {

			this.imageUrls = new ArrayList<String>();
			this.imageUrls.add(this.imageUrl);

			loadImages();
		}

		// initViews is called only from onCreate, so this is where the adapter is first created
		// and bound.
		if (this.dealerAdapter == null) {
			dealerAdapter = new DealerAdapter(getApplicationContext(), dealers);
			this.dealerListView.setAdapter(dealerAdapter);
		} else {
			this.dealerAdapter.notifyDataSetChanged();
		}

		this.dealerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The dealer code becomes "dealerid", and the activity is passed on so the
						// next page can show its title and join it.
						OptionItem2 dealer = (OptionItem2) parent
								.getItemAtPosition(position);
						Bundle bundle = new Bundle();

						Intent it = new Intent(activity,
								SalesDealersInfoActivity.class);
						bundle.putString("dealerid",
								dealer.getCode());
						bundle.putSerializable("acvt", acvt);
						it.putExtra("bundledata", bundle);
						NaviEngine.doJumpForward(activity, it);
					}
				});
	}

	private void setupTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);

		titleBar.setTitle(this.acvtTitle);
		titleBar.setBackListener(new View.OnClickListener() {

			public void onClick(View v) {
				NaviEngine.doJumpBack(activity);
			}
		});
	}

	private void loadImages() {
		ThreadUtils.postMain(new Runnable() {

			public void run() {
				showLoadingDialog();
				// The loader is built once and keeps imageCallback as its listener for later
				// loads.
				if (imageLoader == null) {
					imageLoader = new ImageLoader(activity);
					imageLoader.setListener(imageCallback);
				}

				// The image is requested at the screen width, with the single thumbnail URL as the
				// list.
				ImageSize dSize = new ImageSize(
						ScreenUtils.getScreenWidth(activity), 0);
				imageLoader.loadImages(imageUrls, dSize, null);
			}
		});
	}

	private void showLoadingDialog() {
		// Any earlier dialog is dismissed first, so only one is on screen.
		dismissLoading();
		this.loadingDialog = new ProgressDialog2(this.activity, null,
				getString(R.string.tag_loading));
		this.loadingDialog.show();
	}

	private void dismissLoading() {
		if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
			// cancel() keeps the reference, and showLoadingDialog replaces it on the next load.
			this.loadingDialog.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.wincrm_acvt_sales_promotion_detail_layout);
		initViews();
		setupTitleBar();
		// Uses this.activity, which initViews assigns, so this registration must follow initViews.
		this.broadcastManager = LocalBroadcastManager.getInstance(this.activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".GSKEDP.FINISH");
		this.broadcastManager.registerReceiver(finishReceiver,
				filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the broadcast manager keeps no reference to
		// this finished activity.
		this.broadcastManager.unregisterReceiver(finishReceiver);
	}

	class DealerViewHolder {
		public TextView nameView;
		public TextView phoneView;

	}

	class DealerAdapter extends BaseAdapter {
		private List<OptionItem2> dealers;

		private LayoutInflater inflater;
		/**
		 * Holder of the row most recently bound; each getView call sets it before use.
		 */
		private DealerViewHolder holder;

		public DealerAdapter(Context context, List<OptionItem2> dealers) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.dealers = dealers;
		}

		public int getCount() {
			return this.dealers.size();
		}

		public Object getItem(int group) {
			return dealers.get(group);
		}

		public long getItemId(int group) {
			return dealers.size();
		}

		public View getView(int position, View convertview, ViewGroup group) {
			View view = convertview;

			// A new row is inflated and its holder is stored as the view tag. A recycled row gets
			// its holder back from the tag and skips findViewById.
			if (convertview == null) {
				view = this.inflater.inflate(
						R.layout.wincrm_item_acvt_dealer_layout, null);
				this.holder = new DealerViewHolder();
				this.holder.phoneView = (TextView) view
						.findViewById(R.id.phoneTV);
				this.holder.nameView = (TextView) view.findViewById(R.id.NameTV);
				view.setTag(holder);
			} else {
				this.holder = (DealerViewHolder) view.getTag();
			}

			OptionItem2 item = this.dealers.get(position);

			holder.nameView.setText(item.getLabel());
			// The phone line is the contact_tel label followed by the dealer's value field.
			holder.phoneView.setText(getString(R.string.contact_tel)
					+ item.getValue());
			return view;
		}

	}

}
