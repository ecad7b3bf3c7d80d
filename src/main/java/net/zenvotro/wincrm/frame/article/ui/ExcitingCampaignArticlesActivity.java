/*
 * Shows a paged list of articles of type "1" and keeps each row's vote and browse counts in step
 * with votes and detail-screen visits. onCreate binds views, builds the adapter and the request,
 * then asks for page 1. onProtocolResult parses each response, then on the main thread merges new
 * articles into the shared articles list, pairs each one with a FriendsAdapter in articleAdapters,
 * and works out the next page. onScroll asks for that page when the last row shows and more
 * articles exist, while requestedPage stops one page from being requested twice. Results from the
 * detail screen and from vote callbacks return through updateArticleState.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.ArticleListRequest;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.adapter.FriendsAdapter;
import net.zenvotro.wincrm.frame.article.view.PraiseHorizontalView;
import net.zenvotro.toast.ToastHelper;

public class ExcitingCampaignArticlesActivity extends BaseWinstatActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, BaseRequest.ProtocolListener {

	/**
	 * Article count reported by the server in the latest successful response; it stays 0 until
	 * then, which keeps onScroll from paging.
	 */
	private int total = 0;
	/**
	 * Next page to fetch, counted from 1; it is recomputed from the number of loaded articles
	 * after each successful response.
	 */
	private int page = 1;

	private TitleBarView titleBar;
	private ListView listView;

	/**
	 * Page whose request was last sent; it equals page while that request is outstanding, and is
	 * reset to -1 on failure or reload so the same page can be sent again.
	 */
	private int requestedPage = -1;
	private LayoutInflater inflater;
	private ArticleAdapter adapter;
	private List<ArticleDetail> articles;
	/**
	 * One FriendsAdapter per article id, created in addArticles; getView reuses it for the row's
	 * voter strip and updateArticleState uses it to push changed voters.
	 */
	private HashMap<String, FriendsAdapter> articleAdapters;
	private ArticleListRequest articleRequest;

	private void bindViews() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		listView = (ListView) findViewById(R.id.excitcamp_lv);
	}

	/**
	 * Finds the article whose id equals articleID ignoring case and increments its vote and/or
	 * browse count; does nothing when both flags are false.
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
						// Replaces the first voter entry with a flagged Voter that has no name,
						// time or avatar, then copies the list so the current user can be appended
						// to the copy.
						article.getVoters().set(0, new Voter(null, null, null, true));
						voters.addAll(article.getVoters());
						if (LoginChecker.isLoggedIn(this)) {
							voters.add(new Voter(UserManager.getInstance(this).getCurrentUser().getNickName(),
									TimeUtils.getCurrentTime(),
									UserManager.getInstance(this).getCurrentUser().getAvatar(), true));
						}
						article.setVoters(voters);
						// The same list goes to the row's FriendsAdapter so its voter strip
						// matches the article.
						articleAdapters.get(article.getId()).replaceFriends(voters);
						// Counts are held as strings. An empty count counts as 0, other non-numeric
						// counts throw NumberFormatException; for example "7" becomes "8".
						article.setVoteCount(String.valueOf((TextUtils.isEmpty(article.getVoteCount()) ? 0
								: Integer.valueOf(article.getVoteCount()).intValue()) + 1));
					}
					if (browsedFalg) {
						// The browse count is parsed without the empty check the vote count gets.
						article.setBrowseCount(String.valueOf(Integer.valueOf(article.getBrowseCount()).intValue() + 1));
					}
				}
			}

			// The changed article is written back and all rows are refreshed once, after the loop.
			if (article != null) {
				articles.set(position, article);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Appends only articles not already present; List.contains means ArticleDetail.equals decides
	 * what is a duplicate. Each new article gets its own FriendsAdapter. The method is
	 * synchronized on this activity, as requestArticles is.
	 */
	private synchronized void addArticles(List<ArticleDetail> articles) {
		int size = articles.size();
		for (int i = 0; i < size; i++) {

			ArticleDetail article = articles.get(i);
			// 过滤重复帖子
			if (this.articles.contains(article))
				continue;

			final FriendsAdapter adapter = new FriendsAdapter(this,
					article.getVoters(), article.getId(),
					"0");
			// A successful vote made inside a row counts as both a vote and a browse.
			adapter.setListener(new FriendsAdapter.VoteCallback() {
				@Override
				public void onVoteResult(String articleID, boolean success) {
					if (success) {
						updateArticleState(articleID, true, true);
					}
				}
			});
			articleAdapters.put(article.getId(), adapter);

			this.articles.add(article);
		}
	}

	private void initList() {
		inflater = LayoutInflater.from(this);
		articles = new ArrayList<ArticleDetail>();
		articleAdapters = new HashMap<String, FriendsAdapter>();
		adapter = new ArticleAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		articleRequest = new ArticleListRequest(this);
		articleRequest.setListener(this);
	}

	/**
	 * Sends a request unless this.page was already requested; the guard checks this.page while the
	 * request carries the page argument, and every caller here passes this.page.
	 */
	private synchronized void requestArticles(int page) {

		if (this.requestedPage != this.page) {

			if (LoginChecker.isLoggedIn(this)) {
				// When logged in, the user id comes from the current user if
				// ChannelChecks.isLoreal() is true, otherwise from the cached account.
				articleRequest.setUserId(ChannelChecks.isLoreal() ? UserManager.getInstance(this).getCurrentUser()
						.getUserId() : UserManager.getInstance(this).getCachedAccount().getId());
			}
			articleRequest.setArticleType("1");
			articleRequest.setPage(String.valueOf(page));
			articleRequest.send(true);
			showWaitingDialog();

			// Marks the page as in flight so later onScroll calls at the list end do nothing until
			// onProtocolResult moves page or resets requestedPage.
			this.requestedPage = this.page;
		}
	}

	private void initTitleBar() {
		// 设置title
		titleBar.setTitle(getString(R.string.loreal_goddess_excitcamp_title));

		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(ExcitingCampaignArticlesActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 8213 is the request code onItemClick uses; the detail screen returns the article id and
		// the two flags.
		if (resultCode == Activity.RESULT_OK && requestCode == 8213) {
			updateArticleState(data.getStringExtra("id"),
					data.getBooleanExtra("voteflag", false),
					data.getBooleanExtra("browseflag", false));
		} else if (resultCode == Activity.RESULT_OK && requestCode == 21792) {
			// An OK result for request code 21792 clears the articles and their adapters and
			// reloads from page 1; requestedPage goes back to -1 so the guard lets page 1 through.
			articles.clear();
			articleAdapters.clear();
			adapter.notifyDataSetChanged();
			page = 1;
			requestedPage = -1;
			requestArticles(this.page);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_mmbr_loreal_goddess_excitingcamp_list_detail_layout);
		bindViews();
		initList();
		initTitleBar();

		requestArticles(this.page);

		setPageId("FC_ARTICLE_LIST");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears ArticleImageLoader's cache after the base teardown.
		ArticleImageLoader.clearCache();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		Class<?> cls = WinCordovaHelper.getWebActionArticleDetailsActivity();
		if (cls != null) {
			Intent intent = new Intent(this, cls);
			intent.putExtra("targettype", "0");
			// position indexes articles directly, matching getItemId.
			intent.putExtra("article", articles.get(position));
			NaviEngine.doJumpForwardWithResult(this, intent, 8213);
		}
	}

	@Override
	public void onProtocolResult(int requestID, ResponseParser responseParser, String reqData) {
		// The loading dialog is dismissed for both outcomes.
		dismissLoadingAsync();
		if (responseParser.error == 0) {
			final ArticleList2 articleList = new ArticleList2(responseParser.content);
			// The response is parsed on the calling thread; the list and the adapter change only
			// inside the Runnable posted to the main handler.
			total = Integer.valueOf(articleList.getCount());
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (articleList.getArticles() != null && articleList.getArticles().size() > 0) {
						addArticles(articleList.getArticles());
						adapter.notifyDataSetChanged();
						if (total > articles.size()) {
							// Pages hold 20 articles: with 40 loaded and a total of 55, page
							// becomes 40 / 20 + 1 = 3. Once all articles are loaded, page is left
							// as is, so it still equals requestedPage and no further request goes
							// out.
							page = articles.size() / 20 + 1;
						}
					}
				};
			});
		} else {
			UtilsThread.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Lets the failed page be requested again on the next scroll to the end.
					requestedPage = -1;
					ToastHelper.showMessage(ExcitingCampaignArticlesActivity.this,
							R.string.mmbr_loreal_ba_oper_alert_fail);
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible; a total of 0 means no successful response has
		// arrived yet.
		if (total != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
			if (total > totalItemCount) {
				requestArticles(page);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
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

		/**
		 * Reuses convertView through its ViewHolder tag, then fills in the title, the small icon,
		 * the vote/browse text from the format string, and the article's FriendsAdapter.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.wincrm_item_mmbr_goddess_excitcamp_layout, null);
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.excitcamp_title);
				viewHolder.imageView = (ScaleImageView) convertView.findViewById(R.id.excitcamp_img);
				viewHolder.praiseView = (PraiseHorizontalView) convertView.findViewById(R.id.PraiseBrowseView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final ArticleDetail article = articles.get(position);
			if (article != null) {
				viewHolder.titleView.setText(article.getTitle());
				ArticleImageLoader.displayGridImage(article.getSmallIcon(), viewHolder.imageView);
				viewHolder.praiseView.setTitleText(String.format(
						getString(R.string.loreal_goddess_people_praise_ad_browse),
						article.getVoteCount(), article.getBrowseCount()));
				viewHolder.praiseView.setHlayAdapter(articleAdapters.get(article.getId()));
			}
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			ScaleImageView imageView;
			PraiseHorizontalView praiseView;
		}
	}

}
