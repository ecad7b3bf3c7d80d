/*
 * Shows a paged list of news items that a subclass loads, with header views built from the current
 * resource's children and list icons fetched through Universal Image Loader into a shared cache
 * bounded by pixel count. Pull-to-load calls loadPage with the next page number, and the subclass
 * hands each result to showNewsPage, which replaces or appends rows in a NewsListAdapter and
 * decides whether more pages can be pulled. The currentPage counter is shared by the load listener
 * and showNewsPage, and it advances only when a page brings items. Tapping a row opens the article
 * in one of three ways: a web article activity, the web content activity, or a treecode jump.
 * Channel checks and the resource's refer treecode choose among them, so onContentReady must have
 * read that treecode first.
 */
package net.zenvotro.wincrm.frame.newsmsg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviLoadCallBack;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.TimeAgoFormatter;
import net.zenvotro.wincrm.frame.common.ResourceViewFactory;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONException;

/**
 * Base screen for paged local news lists. Subclasses supply loadPage and savesOpenedArticle, and
 * must set newsListView and headerContainer in onCreate before content arrives.
 */
public abstract class BaseNewsMsgActivity extends ResourceDownloaderBaseActivity {
	protected XListView4Chat newsListView;
	protected ViewGroup headerContainer;
	/** Page size used when loading news. */
	protected int pageSize = 0;
	protected NewsCache newsService;
	protected ImageLoader imageLoader;
	/**
	 * Last page number that returned items; 0 means none yet, so the next load-more asks for page
	 * 1.
	 */
	private int currentPage = 0;
	/**
	 * Refer treecode of the current resource, read in onContentReady; when it is empty, taps open
	 * the article as web content instead of jumping.
	 */
	private String treecode;
	private ImageSize imageSize;
	/**
	 * Icon bitmaps keyed by ApkInfoUtils.toKey of the image URL, the same key that bindItem puts
	 * on the icon view's tag.
	 */
	private android.support.v4.util.LruCache<String, Bitmap> bitmapCache;
	/**
	 * Header views built in onContentReady; it stays null when the resource has no children, and
	 * onDestroy checks for that.
	 */
	private List<LifecycleCallback> pluginViews;

	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Set on every tap, before the item is read, even when no jump follows.
			PreferenceStore.putBoolean(BaseNewsMsgActivity.this, "read_article", true);
			// The result can be null; the non-web branch below runs only for a non-null item.
			NewsItem article = (NewsItem) parent.getItemAtPosition(position);
			// When channel checks choose web article details, the item goes to that activity as
			// extra "article" with target type "0". If no such activity class is returned, nothing
			// opens and no stat is recorded.
			if (ChannelChecks.useWebArticleDetails()) {
				Class targetActivity = WinCordovaHelper.getWebActionArticleDetailsActivity();
				if (targetActivity != null) {
					Intent jumpIntent = new Intent(BaseNewsMsgActivity.this, targetActivity);
					jumpIntent.putExtra("targettype", "0");
					jumpIntent.putExtra("article", article);
					NaviEngine.doJumpForward(BaseNewsMsgActivity.this, jumpIntent);
				}
			} else if (article != null) {
				// The bundle carries the item's URL, its title and the item itself, with islocal
				// false; it is passed unchanged to either jump path.
				Bundle bundle = new Bundle();
				bundle.putString("contentdir", article.url);
				bundle.putString("contenttitle", article.title);
				bundle.putBoolean("islocal", false);
				bundle.putSerializable("contentarticle", article);
				if (TextUtils.isEmpty(treecode)) {
					// Open the detail page of the article
					openWebContent(bundle);
				} else {
					// Jump to the specified resource via treecode
					jumpToTreecode(bundle);
				}

				// saveArticle runs only for subclasses whose savesOpenedArticle returns true. It runs
				// after the jump is started and stamps the save time as "yyyy-MM-dd HH:mm:ss".
				if (savesOpenedArticle()) {
					newsService.saveArticle(article, TimeUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
				}

				// Recorded for each tap on the non-web path, after the jump has started, with the
				// article title as the event value.
				WinStatUtils.addEvent(BaseNewsMsgActivity.this, "FC-4500-READ", article.title);
			}

		}
	};

	private void openWebContent(Bundle bundle) {
		// Returns silently when no web content activity class is available.
		Class webContainer = WinCordovaHelper.getWebContentActivity();
		if (webContainer != null) {
			Intent jumpIntent = new Intent(this, webContainer);
			jumpIntent.putExtras(bundle);
			NaviEngine.doJumpForward(this, jumpIntent);
		}
	}

	/**
	 * The waiting dialog is dismissed in onLoadSuccess and onLoadFailed. A null tree item falls
	 * back to the plain web page with the same bundle.
	 */
	private void jumpToTreecode(final Bundle bundle) {
		// If the treecode lookup fails, the tap ends with nothing opened.
		showWaitingDialog();
		new NaviTreecodeJump(this, new NaviLoadCallBack() {

			@Override
			public void onLoadSuccess(TreeItem item) {
				dismissLoading();
				if (item == null) {
					openWebContent(bundle);
				} else {
					// A found tree item handles the bundle through its own navigation action
					// instead of the web page.
					NaviEngine navi = new NaviEngine(null, item, BaseNewsMsgActivity.this);
					navi.doAction(bundle);
				}
			}

			@Override
			public void onLoadFailed() {
				dismissLoading();
			}
		}).doJump(treecode);
	}

	protected XListView4Chat.ListLoadListener listViewListener = new XListView4Chat.ListLoadListener() {

		@Override
		public void onRefresh() {
			// Refresh always restarts at page 1, which showNewsPage treats as a full replace.
			loadPage(1, false);
		}

		@Override
		public void onLoadMore() {
			// Asks for the page after the last one that returned items. For example, after pages 1
			// and 2 have loaded this requests 3; if page 3 comes back empty, currentPage stays at
			// 2 and the next pull asks for 3 again.
			loadPage(currentPage + 1, false);
		}
	};

	/**
	 * Subclasses fetch the 1-based page and pass it to showNewsPage; every caller in this class
	 * passes force as false.
	 */
	protected abstract void loadPage(int page, boolean force);

	/**
	 * A non-empty page becomes the current page: page 1 replaces the rows and scrolls to the top,
	 * and later pages append. Load-more stays on only if the page was full; with pageSize 20, a
	 * page of 20 keeps it on and a page of 13 turns it off. An empty or null page keeps the
	 * current rows and page number, shows a toast and turns load-more off. Both pull indicators
	 * stop in every case.
	 */
	protected void showNewsPage(List<NewsItem> newsPage, int page, NewsListAdapter adapter) {
		if (newsPage != null && !newsPage.isEmpty()) {
			currentPage = page;
			if (currentPage == 1) {
				adapter.replaceItems(newsPage);
				newsListView.setSelection(0);
			} else {
				adapter.appendItems(newsPage);
			}

			if (newsPage.size() < pageSize) {
				newsListView.setPullLoadEnable(false);
			} else {
				newsListView.setPullLoadEnable(true);
			}
		} else {
			ToastHelper.showMessage(this, R.string.no_news_can_load);
			newsListView.setPullLoadEnable(false);
		}
		finishLoading();
	}

	/**
	 * Shows an already complete list as page 1. For an empty or null list it clears the rows and
	 * resets currentPage to 0, so a later load-more asks for page 1; this branch leaves the pull
	 * indicators as they are.
	 */
	protected void showNewsList(List<NewsItem> newsList, NewsListAdapter adapter) {
		if (newsList != null && !newsList.isEmpty()) {
			showNewsPage(newsList, 1, adapter);
		} else {
			currentPage = 0;
			adapter.replaceItems(newsList);
			newsListView.setPullLoadEnable(false);
			ToastHelper.showMessage(this, R.string.no_news_can_load);
		}
	}

	/**
	 * Images are requested without a target view, so each callback finds the row's icon by its URL
	 * key tag. A row recycled for another item carries a different tag and is left alone.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The bitmap is cached only while an icon in the list still carries the key; otherwise
			// it is dropped, and bindItem requests it again later.
			if (loadedImage != null && !TextUtils.isEmpty(imageUri)) {
				String key = ApkInfoUtils.toKey(imageUri);
				View imageView = newsListView.findViewWithTag(key);
				if (imageView != null) {
					((ImageView) imageView).setImageBitmap(loadedImage);
					bitmapCache.put(key, loadedImage);
				}
			}

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
			// On failure the tagged icon is cleared so it does not keep a previous row's picture.
			if (!TextUtils.isEmpty(imageUri)) {
				String key = ApkInfoUtils.toKey(imageUri);
				View imageView = newsListView.findViewWithTag(key);
				if (imageView != null) {
					((ImageView) imageView).setImageBitmap(null);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (!TextUtils.isEmpty(imageUri)) {
				String key = ApkInfoUtils.toKey(imageUri);
				View imageView = newsListView.findViewWithTag(key);
				if (imageView != null) {
					((ImageView) imageView).setImageBitmap(null);
				}
			}
		}

	};

	/**
	 * Returning true makes the click handler store each opened article with the current time.
	 */
	protected abstract boolean savesOpenedArticle();

	/**
	 * Stops both the refresh and the load-more indicators, since either pull may have started the
	 * load, and stamps the refresh time as now.
	 */
	protected void finishLoading() {
		newsListView.stopRefresh();
		newsListView.stopLoadMore();
		newsListView.setRefreshTime(TimeUtils.formatTime(System.currentTimeMillis()));
	}
	
	@Override
	public void onSuccess() {
		  //do nothing
	}

	
	@Override
	protected void onContentReady() {
		// Read before the header views are built, so taps made after content arrives use this
		// resource's treecode.
		treecode = currentResource.getConfig().getReferTreecode();

		int count = currentResource.getChildCount();
		if (count > 0) {
			// Instantiate associated resources.
			List<String> children = currentResource.copyChildCodes();
			pluginViews = new ArrayList<LifecycleCallback>();

			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Children are added in code order at the end of the header. A child that fails to
			// load, or that yields no view, is skipped and the rest still load.
			for (String child : children) {
				try {
					TreeItem childResource = TreeItem.getOrLoad(child);
					LifecycleCallback pluginView = ResourceViewFactory.createResourceView(
							this, childResource, currentResource);
					if (pluginView != null) {
						pluginViews.add(pluginView);
						headerContainer.addView(pluginView.getContentView(),
								headerContainer.getChildCount(), param);
					}
				} catch (DaoException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set here so that subclasses see 20 once super.onCreate returns.
		pageSize = 20;
		newsService = NewsCache.getInstance(this);

		// Icons are requested at 100dp square in pixels, for example 300x300 on a 3x density
		// screen.
		int size = ScreenUtils.dpToPx(this, 100.0F);
		imageSize = new ImageSize(size, size);
		imageLoader = ImageLoader.getInstance();

		// Caches loaded icons by key, sized by pixel count.
		bitmapCache = new android.support.v4.util.LruCache<String, Bitmap>(1024 * 1024 * 2) {
			// Each entry counts as width times height, so the 2*1024*1024 limit is about 2.1
			// million pixels, or roughly 23 icons of 300x300.
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return bitmapSize(key, value);
			}

			protected int bitmapSize(String key, Bitmap value) {
				return value.getWidth() * value.getHeight();
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each header view gets onPause, the only lifecycle call this class forwards to them.
		if (pluginViews != null) {
			for (LifecycleCallback pv : pluginViews) {
				pv.onPause();
			}
		}
	}

	/**
	 * Kept on the inflated row through setTag, so recycled rows skip the findViewById lookups.
	 */
	static class ItemViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
		public TextView content;
		public TextView likeCount;
	}

	/**
	 * Holds rows in insertion order; a position maps straight to a list index, and getItemId
	 * returns the position.
	 */
	class NewsListAdapter extends BaseAdapter {
		private List<NewsItem> newsItems = new ArrayList<NewsItem>();

		public NewsListAdapter() {
		}

		private void addItem(NewsItem item) {
			newsItems.add(item);
		}

		private void bindItem(NewsItem item, ItemViewHolder holder) {
			// An item without an image URL hides the icon and sets an empty tag, so a late load
			// callback for the row's previous image cannot find and fill it.
			if (TextUtils.isEmpty(item.imageUrl)) {
				holder.icon.setVisibility(View.GONE);
				holder.icon.setTag("");
			} else {
				holder.icon.setVisibility(View.VISIBLE);

				// Tag the view with the image key so the load callback can find it.
				String key = ApkInfoUtils.toKey(item.imageUrl);
				holder.icon.setTag(key);

				// On a cache miss the load starts and the icon is set to null for now, which
				// clears any bitmap left from a recycled row; the load callback fills it in.
				Bitmap bitmapCached = bitmapCache.get(key);
				if (bitmapCached == null) {
					imageLoader.loadImage(item.imageUrl, imageSize, imageLoadingListener);
				}

				holder.icon.setImageBitmap(bitmapCached);
			}

			// The title view shows the content category, and the subtitle view shows the article
			// title.
			holder.content.setText(item.summary2);
			holder.likeCount.setText(item.likeCount);
			holder.title.setText(item.contentCategory);
			holder.subtitle.setText(item.title);

		}

		public NewsItem getItemAt(int position) {
			return newsItems.get(position);
		}

		/**
		 * A null list changes nothing and sends no notify; replaceItems clears the rows on null
		 * instead.
		 */
		public void appendItems(List<NewsItem> items) {
			if (items != null) {
				for (NewsItem item : items) {
					addItem(item);
				}

				notifyDataSetChanged();
			}
		}
		
		public void replaceItems(List<NewsItem> items) {
			newsItems.clear();
			
			if (items != null) {
				for (NewsItem item : items) {
					addItem(item);
				}
			}
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return newsItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (convertView == null) {
				// Inflated with no parent, so the list view assigns the row's layout params.
				convertView = layoutInflater.inflate(R.layout.wincrm_item_cont_fc4500_layout,
						null);

				holder = new ItemViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_cont_fc4500_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.item_cont_fc4500_t1);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.item_cont_fc4500_t2);
				holder.content = (TextView) convertView
						.findViewById(R.id.item_cont_fc4500_t3);
				holder.likeCount = (TextView) convertView
						.findViewById(R.id.item_cont_fc4500_likecount);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			bindItem(getItemAt(position), holder);

			return convertView;
		}
	}
	
	/**
	 * Delegates its data methods to NewsListAdapter and differs only in the row layout and the
	 * binding.
	 */
	class ArticleAdapter extends NewsListAdapter {
		@Override
		public NewsItem getItemAt(int position) {
			return super.getItemAt(position);
		}
		
		@Override
		public void appendItems(List<NewsItem> items) {
			super.appendItems(items);
		}
		
		@Override
		public void replaceItems(List<NewsItem> items) {
			super.replaceItems(items);
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArticleViewHolder holder;
			if (convertView == null) {
				holder = new ArticleViewHolder();
				convertView = layoutInflater.inflate(R.layout.wincrm_item_base_newsmsg_activity_layout,
						parent, false);
				holder.pictureView = (ImageView) convertView.findViewById(R.id.excitcamp_img);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.remarkNameView = (TextView) convertView.findViewById(R.id.remarkadname);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.numVoteView = (TextView) convertView.findViewById(R.id.num_vote);
				holder.numCollectionView = (TextView) convertView.findViewById(R.id.num_collection);
				holder.numCommentView = (TextView) convertView.findViewById(R.id.num_comment);
				holder.deleteView = (ImageView) convertView.findViewById(R.id.del);
				
				convertView.setTag(holder);
			} else {
				holder = (ArticleViewHolder) convertView.getTag();
			}
			
			// The delete button is hidden on every bind, recycled rows included.
			holder.deleteView.setVisibility(View.GONE);
			
			NewsItem item = getItemAt(position);
			if (item != null) {
				holder.titleView.setText(item.getTitle());
				
				// Uses the share summary when present; otherwise it shows "---" plus the username
				// in brackets, so username u1 gives "---(u1)".
				String remarkName = "---";
				if (!TextUtils.isEmpty(item.getShareSummary())) {
					remarkName = item.getShareSummary();
				} else {
					remarkName += ("(" + item.getUsername() + ")");
				}
				holder.remarkNameView.setText(remarkName);
				
				// Times that fail to parse are logged and shown as "---".
				try {
					holder.timeView.setText(TimeAgoFormatter.describeTimeAgo(item.getTime()));
				} catch (ParseException e) {
					Logger.timeTraceArgs(e.getMessage());
					holder.timeView.setText("---");
				}
				
				// Empty content falls back to the summary, and each count falls back to "0"; the
				// collection count shows the share title field.
				holder.contentView.setText(!TextUtils.isEmpty(item.getContent()) ? item.getContent() : item.getSummary());
				holder.numVoteView.setText(!TextUtils.isEmpty(item.getVoteCount()) ? item.getVoteCount() : "0");
				holder.numCollectionView.setText(!TextUtils.isEmpty(item.getShareTitle()) ? item.getShareTitle() : "0");
				holder.numCommentView.setText(!TextUtils.isEmpty(item.getCommentCount()) ? item.getCommentCount() : "0");
				
				// This image goes through ArticleImageLoader, not through the shared cache and tag
				// lookup that NewsListAdapter uses.
				ArticleImageLoader.displayGridImage(item.getSmallIcon(), holder.pictureView);
			}
			
			return convertView;
		}
		
		class ArticleViewHolder {
			TextView titleView;
			TextView remarkNameView;
			TextView timeView;
			TextView contentView;
			TextView numVoteView;
			TextView numCollectionView;
			TextView numCommentView;
			ImageView pictureView;
			ImageView deleteView;
		}
	}
}
