/*
 * Builds a vertical screen with a title bar above a pull-to-refresh list of articles. Pages are
 * fetched through the hosting ArticleListActivity, and results come back through onRequestResult.
 * Each request records whether it is a refresh, so onArticlesLoaded knows which loading indicator
 * to stop and whether to clear the list first. The articles list is shared by the adapter, the
 * paging check in onLoadMore and the click handler. The context must be an ArticleListActivity,
 * because it is cast for loading, back navigation and forward navigation.
 */
package net.zenvotro.wincrm.frame.article.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.libadapter.winjsbridge.WinJSBridgeHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.TimeAgoFormatter;
import net.zenvotro.wincrm.frame.article.ui.ArticleListActivity;
import net.zenvotro.toast.ToastHelper;

public class ArticleListView extends LinearLayout implements XListView4Chat.ListLoadListener, AdapterView.OnItemClickListener, ResultCallback {

	private Context context;

	private LayoutInflater inflater;
	private LinearLayout container;
	private TitleBarView titleBar;
	private XListView4Chat listView;
	private String title;
	private String targetType;
	private ArticleAdapter adapter;
	private List<ArticleDetail> articles;

	/**
	 * Set by requestArticles and read when the response arrives, to choose between stopRefresh
	 * with a cleared list and stopLoadMore.
	 */
	private boolean refreshing = false;
	/**
	 * Mirrors the pull-to-load switch; it starts false, so only pull-to-refresh works until a
	 * response reports more than 20 items.
	 */
	private boolean hasMore = false;
	/**
	 * Total reported by the server; onLoadMore compares it with the number of articles held.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent with the next request; each successful response adds one.
	 */
	private int pageNo = 1;

	public ArticleListView(Context context, String title, String targetType){
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);

		// The container is this LinearLayout itself, so the title bar and the list are stacked as
		// its direct children.
		this.container = this;
		this.container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		this.container.setOrientation(LinearLayout.VERTICAL);
		this.container.setGravity(Gravity.CENTER_HORIZONTAL);
		this.container.setBackgroundColor(Color.parseColor("#EDEDED"));

		this.title = title;
		this.targetType = targetType;

		this.titleBar = new TitleBarView(this.context);
		this.titleBar.setTitle(this.title);
		this.titleBar.setBackListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				NaviEngine.doJumpBack((ArticleListActivity) ArticleListView.this.context);
			}
		});
		this.container.addView(this.titleBar);

		this.listView = new XListView4Chat(this.context);
		this.listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		this.listView.setSelector(R.color.transparent);
		this.listView.setVerticalScrollBarEnabled(false);
		this.listView.setPadding(20, 20, 20, 20);
		this.listView.setDivider(new ColorDrawable(Color.parseColor("#EDEDED")));
		this.listView.setDividerHeight(15);

		// Passes the initial false, so loading more by pull is off at first.
		this.listView.setPullLoadEnable(hasMore);
		this.listView.setXListViewListener(this);


		this.container.addView(this.listView);

		this.articles = new ArrayList<ArticleDetail>();
		this.adapter = new ArticleAdapter();

		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);

		// The first page is requested as a non-refresh load; on success stopLoadMore runs and
		// pageNo becomes 2.
		this.requestArticles(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Appends only items that contains() does not find already present, so a page that overlaps
	 * the held list adds no duplicates.
	 */
	private void addArticles(List<ArticleDetail> articles) {
		int len = articles.size();

		for (int i = 0; i < len; i++) {
			if (!this.articles.contains(articles.get(i)))
				this.articles.add(articles.get(i));
		}
	}

	/**
	 * The result arrives later through onRequestResult, so the flag must be stored before the
	 * request is sent.
	 */
	private void requestArticles(boolean refreshing) {

		this.refreshing = refreshing;

		((ArticleListActivity) this.context).loadArticles(this.targetType, this.pageNo);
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
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.wincrm_item_base_newsmsg_activity_layout, null);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.excitcamp_img);
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				viewHolder.remarkView = (TextView) convertView.findViewById(R.id.remarkadname);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
				viewHolder.voteView = (TextView) convertView.findViewById(R.id.num_vote);
				viewHolder.collectionView = (TextView) convertView.findViewById(R.id.num_collection);
				viewHolder.commentView = (TextView) convertView.findViewById(R.id.num_comment);
				viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.del);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The delete icon from the shared item layout is hidden for every row in this list.
			viewHolder.deleteView.setVisibility(View.GONE);

			ArticleDetail item = articles.get(position);
			if (null != item) {
				viewHolder.titleView.setText(item.getTitle());
				// Empty fields fall back: remark to "---(username)", summary to content, and the
				// counts to "0".
				viewHolder.remarkView.setText(!TextUtils.isEmpty(item.getShareSummary()) ? item
						.getShareSummary() : ("---(" + item.getUsername() + ")"));
				// A time value that TimeAgoFormatter cannot parse is shown as "---" instead of
				// failing the row.
				try {
					viewHolder.timeView.setText(TimeAgoFormatter
							.describeTimeAgo(item.getTime()));
				} catch (ParseException e) {
					viewHolder.timeView.setText("---");
				}
				viewHolder.contentView.setText(!TextUtils.isEmpty(item.getSummary()) ? item
						.getSummary() : item.getContent());
				viewHolder.voteView.setText(!TextUtils.isEmpty(item.getVoteCount()) ? item
						.getVoteCount() : "0");
				viewHolder.collectionView
				.setText(!TextUtils.isEmpty(item.getShareTitle()) ? item.getShareTitle()
						: "0");
				viewHolder.commentView
				.setText(!TextUtils.isEmpty(item.getCommentCount()) ? item.getCommentCount()
						: "0");
				ArticleImageLoader.displayGridImage(item.getSmallIcon(),
						viewHolder.imageView);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView titleView;
			TextView remarkView;
			TextView timeView;
			TextView contentView;
			TextView voteView;
			TextView collectionView;
			TextView commentView;
			ImageView deleteView;
		}
	}

	@Override
	public void onRequestResult(int requestCode, final ResponseParser parser, String loadingkey) {
		// Only error code 0 is handled; any other code posts nothing.
		if (parser.error == 0) {
			// Parsing and the list update are posted to the main thread's handler so that the view
			// changes run there.
			UtilsThread.getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					ArticleList2 items = new ArticleList2(parser.content);
					// A missing or empty article list is handled like a failure: the failure toast
					// is shown and both indicators are stopped.
					if (items.getArticles() != null && items.getArticles().size() > 0) {
						onArticlesLoaded(false, items);
					} else {
						onArticlesLoaded(true, null);
					}
				}
			});
		}
	}

	public void onArticlesLoaded(boolean error, ArticleList2 items) {
		if (error) {
			ToastHelper.showMessage(this.context, R.string.mmbr_loreal_ba_oper_alert_fail);
			this.listView.stopRefresh();
			this.listView.stopLoadMore();
		} else {
			// The count string is parsed with Integer.valueOf, so a non-numeric count throws
			// NumberFormatException.
			this.totalCount = Integer.valueOf(items.getCount());
			if (this.refreshing) {
				this.listView.stopRefresh();

				// A refresh replaces the whole list with page 1 and moves pageNo on to the next page.
				this.articles.clear();
				this.pageNo += 1;
			} else {
				this.listView.stopLoadMore();
				this.pageNo += 1;
			}

			addArticles(items.getArticles());

			// With a total of 45 and hasMore false, the flag becomes true and pull-to-load is
			// enabled; the next page takes the else branch, which clears only the flag and leaves
			// the list view's setting unchanged.
			if (this.totalCount > 20
					&& !this.hasMore) {
				this.hasMore = true;
				this.listView.setPullLoadEnable(hasMore);
			} else {
				this.hasMore = false;
			}

			// Redraws the rows from the updated list, after any clear and append.
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadMore() {
		// With 45 in total and 20 held, the next page is requested; once all 45 are held, the
		// footer is simply stopped.
		if (this.totalCount > this.articles.size()) {
			this.requestArticles(false);
		} else {
			this.listView.stopLoadMore();
		}
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts from page 1 before the request is sent.
		this.pageNo = 1;

		this.requestArticles(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The detail activity class comes from WinJSBridgeHelper; when it is null, or the list is
		// empty, a click does nothing.
		Class articleClass = WinJSBridgeHelper.getWebJsBridgeArticleDetailsActivity();
		if (this.articles.size() > 0 && articleClass != null) {
			Intent intent = new Intent(this.context, articleClass);
			// the list's header view takes the first position
			intent.putExtra("article", this.articles.get(position - 1));
			NaviEngine.doJumpForward((ArticleListActivity) this.context, intent);
		}
	}

}
