/*
 * Shows a paged, multi-column list of articles whose type comes from the "articletype" intent
 * extra; that type also picks the title bar text and the page id. initViews sets up the list and
 * the request, sends the first page request, then sets the title bar. onProtocolResult merges
 * results into articles on the main thread and computes the next page, and onScroll asks for it
 * when the last item shows and more articles exist. requestedPage keeps one page from being
 * requested twice. A result from the detail screen updates the stored counts, and onDestroy
 * recycles row bitmaps before clearing the image cache.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.ArticleListRequest;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.MultiColumnListView;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.plalistview.PLA_AbsListView;
import net.zenvotro.component.widget.plalistview.PLA_AdapterView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.toast.ToastHelper;

public class MasterRingArticlesActivity extends BaseWinstatActivity implements PLA_AbsListView.OnScrollListener,
		PLA_AdapterView.OnItemClickListener, BaseRequest.ProtocolListener {
	/**
	 * Total reported by the server in the last successful response; while it is 0, onScroll never
	 * loads.
	 */
	private int total = 0;
	/**
	 * Next page to load, counted from 1.
	 */
	private int page = 1;

	private MultiColumnListView listView;
	private TitleBarView titleBar;

	/**
	 * Page last sent; it is -1 before any request and after a failure.
	 */
	private int requestedPage = -1;
	/**
	 * The raw "articletype" extra; it is sent unchanged with each request and parsed as an int for
	 * the title bar.
	 */
	private String articleType;
	private ArticleAdapter adapter;
	private List<ArticleDetail> articles;
	private ArticleListRequest articleRequest;

	private void initViews() {
		articleType = getIntent().getStringExtra("articletype");
		listView = (MultiColumnListView) findViewById(R.id.master_details_lv);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);

		articles = new ArrayList<ArticleDetail>();
		adapter = new ArticleAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		articleRequest = new ArticleListRequest(this);
		articleRequest.setListener(this);

		// loadArticles runs before setupTitleBar, so the first request is sent even if parsing
		// articleType there throws.
		loadArticles();
		setupTitleBar();
	}

	/**
	 * Finds the article whose id equals articleID ignoring case and increments its vote and/or
	 * browse count according to the flags.
	 */
	private void updateArticleState(String articleID, boolean votedFlag, boolean browsedFalg) {
		if (votedFlag || browsedFalg) {
			int position = 0;
			int size = articles.size();
			ArticleDetail article = null;
			for (int i = 0; i < size; i++) {
				ArticleDetail articleI = articles.get(i);
				if (articleI.getId().equalsIgnoreCase(articleID)) {
					article = articleI;
					position = i;
					if (votedFlag) {
						List<Voter> voters = new ArrayList<Voter>();
						// The first voter entry is replaced by a flagged Voter with no name, time
						// or avatar, and the list is copied; no voter for the current user is
						// added here.
						article.getVoters().set(0, new Voter(null, null, null, true));
						voters.addAll(article.getVoters());
						article.setVoters(voters);
						// Counts are held as strings and an empty vote count counts as 0, so ""
						// becomes "1" and "12" becomes "13".
						article.setVoteCount(String.valueOf((TextUtils.isEmpty(article.getVoteCount()) ? 0
								: Integer.valueOf(article.getVoteCount()).intValue()) + 1));
					}
					if (browsedFalg) {
						article.setBrowseCount(String.valueOf(Integer.valueOf(article.getBrowseCount()).intValue() + 1));
					}
				}
			}

			// No notifyDataSetChanged is called here; this adapter's rows show the title, date and
			// image but not the counts.
			if (article != null) {
				articles.set(position, article);
			}
		}
	}

	private void setupTitleBar() {
		// Integer.valueOf throws NumberFormatException if the extra is missing or non-numeric;
		// types other than 2 to 5 leave the title and page id unset.
		switch (Integer.valueOf(articleType)) {
			case 2: // 妆容之美
				titleBar.setTitle(getString(R.string.loreal_goddess_masterring_menu_item_theme_charm));
				setPageId("FC_Beauty_Class");
				break;
			case 3: // 美丽小贴士
				titleBar.setTitle(getString(R.string.loreal_goddess_masterring_menu_item_theme_beauty));
				setPageId("FC_Adol_Guide");
				break;
			case 4: // 时尚分享
				titleBar.setTitle(getString(R.string.loreal_goddess_masterring_menu_item_theme_fashion));
				setPageId("FC_Share_Fasion");
				break;
			case 5: // 潮流辣评
				titleBar.setTitle(getString(R.string.loreal_goddess_masterring_menu_item_theme_spicy));
				setPageId("FC_Trend_Log");
				break;
			default:
				break;
		}
		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(MasterRingArticlesActivity.this);
			}
		});
	}

	/**
	 * Sends the request for page unless that page was the last one sent, then marks it sent so
	 * repeated onScroll calls at the list end wait for onProtocolResult.
	 */
	private void loadArticles() {
		if (this.requestedPage != this.page) {

			if (LoginChecker.isLoggedIn(this)) {
				// A user id is set only when logged in.
				articleRequest.setUserId(UserManager.getInstance(this).getCurrentUser().getUserId());
			}
			articleRequest.setArticleType(articleType);
			articleRequest.setPage(String.valueOf(page));
			articleRequest.send(true);
			showWaitingDialog();

			this.requestedPage = this.page;
		}
	}

	/**
	 * Recycles the bitmaps held by the R.id.img views of attached rows, skipping recycled bitmaps
	 * and any whose pixels match either placeholder according to sameAs.
	 */
	@SuppressLint("NewApi")
	private void recycleBitmaps() {
		// 清除复用列表中的bitmap的缓存
		Bitmap loadingBitmap = ((BitmapDrawable) getResources().getDrawable(ArticleImageLoader.loadingPlaceholder))
				.getBitmap();
		Bitmap gridBitmap = ((BitmapDrawable) getResources().getDrawable(ArticleImageLoader.gridPlaceholder))
				.getBitmap();
		// Only attached child views are visited; rows that are not attached are not touched.
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView imageView = (ImageView) listView.getChildAt(i).findViewById(R.id.img);
			if (imageView != null) {
				Drawable drawable = imageView.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null && !bitmap.isRecycled() && !bitmap.sameAs(loadingBitmap)
							&& !bitmap.sameAs(gridBitmap)) {
						bitmap.recycle();
					}
				}
			}
		}
	}

	/**
	 * Appends articles not already present; List.contains means ArticleDetail.equals decides what
	 * is a duplicate. The incoming list must be non-null.
	 */
	public void addArticles(List<ArticleDetail> articles) {

		int size = articles.size();
		for (int i = 0; i < size; i++) {
			// 过滤重复帖子
			if (this.articles.contains(articles.get(i)))
				continue;
			this.articles.add(articles.get(i));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 8214 is the request code onItemClick passes; the detail screen returns the article id
		// and the two flags.
		if (resultCode == Activity.RESULT_OK && requestCode == 8214) {
			updateArticleState(data.getStringExtra("id"),
					data.getBooleanExtra("voteflag", false),
					data.getBooleanExtra("browseflag", false));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_mmbr_loreal_goddess_master_list_detail_layout);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Runs before the cache is cleared and before super.onDestroy, while the list's children
		// are still attached.
		recycleBitmaps();
		ArticleImageLoader.clearCache();
		super.onDestroy();
	}

	@Override
	public void onProtocolResult(int requestID, ResponseParser responseParser, String reqData) {
		dismissLoadingAsync();
		if (responseParser.error == 0) {
			final ArticleList2 articleList = new ArticleList2(responseParser.content);
			// Parsing happens on the calling thread; articles and the adapter change only inside
			// the Runnable posted to the main handler.
			total = Integer.valueOf(articleList.getCount());
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					addArticles(articleList.getArticles());
					adapter.notifyDataSetChanged();
					if (total > articles.size()) {
						// Pages hold 20 articles: with 20 loaded and a total of 35, page becomes
						// 20 / 20 + 1 = 2. Once all are loaded, page stays put, so it still equals
						// requestedPage and loadArticles sends nothing.
						page = articles.size() / 20 + 1;
					}
				};
			});
		} else {
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Lets the same page be sent again on the next scroll to the end.
					requestedPage = -1;
					ToastHelper.showMessage(MasterRingArticlesActivity.this,
							R.string.mmbr_loreal_ba_oper_alert_fail);
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Triggers when the last item is in view, the server reports more articles than are shown,
		// and a response has set total.
		if (total != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
			if (total > totalItemCount) {
				loadArticles();
			}
		}
	}

	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
		Class<?> cls = WinCordovaHelper.getWebActionArticleDetailsActivity();
		if (cls != null) {
			Intent intent = new Intent(this, cls);
			intent.putExtra("targettype", "0");
			// position indexes articles directly, matching getItemId.
			intent.putExtra("article", articles.get(position));
			NaviEngine.doJumpForwardWithResult(this, intent, 8214);
		}
	}

	class ArticleAdapter extends BaseAdapter {

		public ArticleDetail getArticle(int position) {
			return articles.get(position);
		}

		@Override
		public int getCount() {
			return articles.size();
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
			ViewHolder viewHolder = null;
			// A ViewHolder is inflated and tagged only for new rows; the tag is read back for
			// every row below.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(MasterRingArticlesActivity.this);
				convertView = inflater.inflate(R.layout.wincrm_item_mmbr_goddess_master_detail_layout, null);
				viewHolder.imageView = (ScaleImageView) convertView.findViewById(R.id.img);
				viewHolder.descView = (TextView) convertView.findViewById(R.id.desc);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(viewHolder);
			}
			viewHolder = (ViewHolder) convertView.getTag();

			ArticleDetail article = articles.get(position);
			if (article != null) {
				viewHolder.descView.setText(article.getTitle());
				// Shows the first ten characters of time, so a 19-character timestamp is cut to
				// its first 10. A shorter string makes substring throw, and then the full string
				// is shown. An empty or null time shows "---".
				if (!TextUtils.isEmpty(article.getTime())) {
					try {
						viewHolder.timeView.setText(article.getTime().substring(0, 10));
					} catch (Exception e) {
						Logger.timeTraceError(e);
						viewHolder.timeView.setText(article.getTime());
					}
				} else {
					viewHolder.timeView.setText("---");
				}

				ArticleImageLoader.displayGridImage(article.getSmallIcon(), viewHolder.imageView);
			}

			return convertView;
		}

		class ViewHolder {
			ScaleImageView imageView;
			TextView descView;
			TextView timeView;
		}
	}

}
