/*
 * Shows one theme's articles in a MultiColumnListView and fetches them page by page through the
 * hosting ArticleListActivity. The constructor builds the views and requests page 1. Each response
 * reaches onRequestResult, which parses it and then, on the main thread, appends new articles,
 * refreshes the adapter and works out the next page number. Scrolling to the end calls
 * loadNextPage again, and loadedPage guards it so each page is asked for once. Tapping an article
 * opens a detail screen with request code 8214, and a matching onActivityResult updates the local
 * vote and browse counts. The context must be an ArticleListActivity, because several methods cast
 * it.
 */
package net.zenvotro.wincrm.frame.article.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winjsbridge.WinJSBridgeHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.widget.MultiColumnListView;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.plalistview.PLA_AbsListView;
import net.zenvotro.component.widget.plalistview.PLA_AdapterView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.ui.ArticleListActivity;

/**
 * 美丽达人榜 视图组件
 *
 */
public class MasterDetailView extends FrameLayout implements
		PLA_AbsListView.PLA_OnScrollListener, PLA_AdapterView.PLA_OnItemClickListener, ResultCallback {

	private DetailAdapter adapter;
	private MultiColumnListView listView;
	private List<ArticleDetail> items;

	private TitleBarView titleBar;

	private String tag;
	private String themeId;

	/**
	 * Next page to request, counted from 1. onRequestResult recomputes it as items.size() / 20 +
	 * 1, so 20 loaded items give page 2, and 35 give page 2 again, which re-requests the partly
	 * filled page. Together with loadedPage, the page last requested or -1 for none, it keeps
	 * loadNextPage from asking twice.
	 */
	private int page = 1;
	// 总条目
	private int totalCount = 0;

	// 当前加载的页码
	private int loadedPage = -1;

	private Context context;

	public MasterDetailView(Context context, String tag, String themeId) {
		super(context);

		this.context = context;

		LayoutInflater.from(context).inflate(
				R.layout.wincrm_acvt_mmbr_loreal_goddess_master_list_detail_layout,
				this);

		this.tag = tag;
		this.themeId = themeId;
		initViews();
		// Runs after initViews because the response handler appends to items and notifies adapter,
		// and both are created there.
		loadNextPage();
	}

	/**
	 * Applies a detail screen's result to every article whose id matches, ignoring case; the loop
	 * does not stop at the first match. Counts are kept as strings, so "12" becomes "13", and a
	 * count that is not a number throws NumberFormatException.
	 */
	private void updateArticleFlags(String id, boolean voteFlag,
			boolean browseFlag) {
		if (voteFlag || browseFlag) {
			int size = items.size();
			ArticleDetail itemNew = null;
			int pos = 0;

			for (int i = 0; i < size; i++) {
				ArticleDetail item = items.get(i);
				if (item.getId().equalsIgnoreCase(id)) {
					if (voteFlag) {
						// 如果执行了投票操作，增加投票数目
						List<Voter> voters = new ArrayList<Voter>();
						// set(0, ...) replaces the first voter instead of adding one, so the voter
						// list must not be empty here; the entries are then copied into a new
						// ArrayList before being stored back.
						item.getVoters().set(0,
								new Voter(null, null, null, true)); // 加入投票人
						voters.addAll(item.getVoters());
						item.setVoters(voters);
						String nowVote = String.valueOf(Integer.valueOf(item
								.getVoteCount()) + 1); // 投票数+1
						item.setVoteCount(nowVote);
					}

					if (browseFlag) {
						String nowRead = String.valueOf(Integer.valueOf(item
								.getBrowseCount()) + 1); // 浏览+1
						item.setBrowseCount(nowRead);
					}

					itemNew = item;
					pos = i;
				}
			}

			if (itemNew != null) {
				items.set(pos, itemNew);
			}
		}
	}

	/**
	 * The parameter shadows the field, and this.items is the displayed list. contains() uses
	 * ArticleDetail equality, and keeping a re-requested page from adding the same articles twice
	 * depends on that equality.
	 */
	private void appendItems(List<ArticleDetail> items) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (!this.items.contains(items.get(i))) {
				this.items.add(items.get(i));
			}
		}
	}

	/**
	 * 初始化视图.
	 */
	private void initViews() {
		// Creates items and adapter before anything can request data, and registers this view for
		// both clicks and scroll events.
		listView = (MultiColumnListView) findViewById(R.id.master_details_lv);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		items = new ArrayList<ArticleDetail>();
		adapter = new DetailAdapter();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		setupTitleBar();
	}
	
	private void setupTitleBar() {
		// Theme ids 2 to 5 pick both the title and the statistics page id. Any other number
		// leaves the title as inflated and sets no page id.
		switch (Integer.valueOf(themeId)) {
		case 2:
			// The page-id calls cast the context to ResourceDownloaderBaseActivity, so themes 2 to
			// 5 need a host of that type.
			titleBar.setTitle(context
					.getString(R.string.loreal_goddess_masterring_menu_item_theme_charm));
			((ResourceDownloaderBaseActivity) context).setPageId("FC_Beauty_Class");
			break;
		case 3:
			titleBar.setTitle(context
					.getString(R.string.loreal_goddess_masterring_menu_item_theme_beauty));
			((ResourceDownloaderBaseActivity) context).setPageId("FC_Adol_Guide");
			break;
		case 4:
			titleBar.setTitle(context
					.getString(R.string.loreal_goddess_masterring_menu_item_theme_fashion));
			((ResourceDownloaderBaseActivity) context).setPageId("FC_Share_Fasion");
			break;
		case 5:
			titleBar.setTitle(context
					.getString(R.string.loreal_goddess_masterring_menu_item_theme_spicy));
			((ResourceDownloaderBaseActivity) context).setPageId("FC_Trend_Log");
			break;
		default:
			break;
		}
		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack((Activity) context);
			}
		});
	}

	/**
	 * 装载下一页内容.
	 */
	private void loadNextPage() {
		// 不重复装载
		if (loadedPage != page) {
			// 请求接口
			((ArticleListActivity) context).loadArticles(themeId, page);
			// Recording the requested page stops the many onScroll calls at the end of the list
			// from resending it while the response is pending. The error path resets it to -1 so
			// the same page can be retried.
			loadedPage = page;
		}
	} // end of loadNextPage()

	/**
	 * 释放所有GRIDVIEW  IMAGEVIEW BITMAP资源.
	 */
	@SuppressLint("NewApi")
	public void recycleBitmaps() {
		// Both placeholder bitmaps are fetched so they can be excluded below. sameAs compares
		// size, config and pixels, so a displayed bitmap identical to a placeholder is kept rather
		// than recycled.
		Bitmap loading =((BitmapDrawable) getResources().getDrawable(ArticleImageLoader.loadingPlaceholder)).getBitmap();
		Bitmap placeholder =((BitmapDrawable) getResources().getDrawable(ArticleImageLoader.gridPlaceholder)).getBitmap();
		
		// Only rows currently attached to the list are visited, so bitmaps of rows that have
		// scrolled away are not touched here.
		int size = listView.getChildCount();
		for (int i = 0; i < size; i++) {
			ImageView iv = (ImageView) listView.getChildAt(i).findViewById(R.id.img);
			if(iv!=null) {
				Drawable drawable = iv.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					Bitmap b = ((BitmapDrawable) drawable).getBitmap();
					if (b != null && !b.isRecycled() && !b.sameAs(loading) && !b.sameAs(placeholder)) {
						b.recycle();
					}
				}
			}
		}
	}// end of recycleBitmaps

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArticleListActivity activity = (ArticleListActivity) this.context;
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			// 8214 is the request code that onItemClick uses, and the detail screen returns the
			// article id plus the two flags. Any other code, or a result other than RESULT_OK, is
			// ignored.
			case 8214:
				String id = data.getStringExtra("id");
				boolean voteFlag = data.getBooleanExtra("voteflag", false);
				boolean browseFlag = data.getBooleanExtra("browseflag", false);
				updateArticleFlags(id, voteFlag, browseFlag);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestResult(int requestCode, ResponseParser result, String tag) {
		// An error of 0 means success. Parsing happens on the calling thread, while changes to
		// items and the adapter are posted to the main handler because the adapter reads items
		// while drawing.
		if (result.error == 0) {
			final ArticleList2 lst = new ArticleList2(result.content);
			totalCount = Integer.valueOf(lst.getCount());
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					appendItems(lst.getArticles());
					adapter.notifyDataSetChanged();
					// Once everything is loaded, page stays equal to loadedPage, so later
					// loadNextPage calls send nothing.
					if (totalCount > items.size()) {
						// 仍有未加载的条目时，更新下一页页码
						page = items.size() / 20 + 1;
					}
				}
			});
		} else {
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Clears the guard so the next scroll to the end repeats the failed page.
					loadedPage = -1;
					ToastHelper.showMessage(context, R.string.mmbr_loreal_ba_oper_alert_fail);
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

	}

	/**
	 * totalCount stays 0 until the first response arrives. For example, with 45 articles on the
	 * server and 40 in the adapter, a first visible item of 32 plus 8 visible rows equals 40, so
	 * the next page is loaded.
	 */
	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滑动到最后
		if ((this.totalCount != 0)
				&& (firstVisibleItem + visibleItemCount == totalItemCount)
				&& (this.totalCount > totalItemCount)) {
			loadNextPage();
		}
	}

	/**
	 * position indexes items directly, matching getItemId, which returns the position. If the
	 * helper returns no activity class, the tap does nothing.
	 */
	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position,
			long id) {
		// 跳转到新页面
		Class clazz = WinJSBridgeHelper.getWebJsBridgeArticleDetailsActivity();
		if (clazz != null) {
			Intent intent = new Intent(this.context, clazz);
			intent.putExtra("targettype", "0");
			intent.putExtra("article", items.get(position));
			NaviEngine.doJumpForwardWithResult((Activity) this.context, intent, 8214);
		}
	}

	/*
	 * 美丽达人榜 适配器
	 */
	class DetailAdapter extends BaseAdapter {

		/**
		 * 取得条目.
		 * 
		 * @param position
		 *            位置
		 * @return 条目
		 */
		public ArticleDetail getArticle(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getArticle(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated once and its child views are cached in a ViewHolder tag, so
			// recycled rows skip inflation and are only rebound.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.wincrm_item_mmbr_goddess_master_detail_layout,
						null);
				holder.image = (ScaleImageView) convertView
						.findViewById(R.id.img);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			ArticleDetail article = items.get(position);
			// A null article leaves the recycled row showing its previous content.
			if (article != null) {
				// 设置数据
				holder.desc.setText(article.getTitle());

				String srcTime = article.getTime();
				if (TextUtils.isEmpty(srcTime)) {
					holder.time.setText("---");
				} else {
					try {
						// Keeps the first ten characters, the yyyy-MM-dd part. A shorter time
						// string throws StringIndexOutOfBoundsException and is then shown whole.
						holder.time.setText(article.getTime().substring(0, 10)); // yyyy-MM-dd
					} catch (Exception e) {
						Logger.timeTraceError(e);
						holder.time.setText(article.getTime());
					}
				}
				// 在这里采用懒加载图片
				ArticleImageLoader.displayGridImage(article.getSmallIcon(), holder.image);
			}
			return convertView;
		}

		/**
		 * 条目视图HOLDER.
		 */
		class ViewHolder {
			ScaleImageView image;
			TextView desc;
			TextView time;
		}
	}
}
