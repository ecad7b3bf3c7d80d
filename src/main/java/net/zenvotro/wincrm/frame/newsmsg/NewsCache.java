/*
 * Loads news pages from the server for a keyword search or for a tag, and keeps browsing history
 * and collected articles in NewsStore. When offline, tagged loads fall back to locally stored
 * first pages. One app-wide instance tracks in-flight requests in pendingRequests, keyed by
 * keyword or by the tag's toString, so a repeat load for the same key only gets onLoadState. Each
 * response goes to a ResponseHandler, which clears the pending key, parses the articles, posts
 * them to the caller on the main thread and saves page-1 tagged responses for offline use.
 */
package net.zenvotro.wincrm.frame.newsmsg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.KeyValue;
import net.zenvotro.component.protocol.p3xx.ProductListRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.newsmsg.db.NewsStore;
import net.zenvotro.wincrm.frame.newsmsg.model.HistoryEntry;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsArticle;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCache
{
	private static final String TAG = NewsCache.class.getSimpleName();
	private static NewsCache instance;
	
	private Context appContext;
	/**
	 * Requests still in flight, keyed by search keyword or tagKey; an entry is removed when its
	 * response arrives.
	 */
	private HashMap<String, ProductListRequest> pendingRequests;
	/**
	 * Bound to the main looper, so response callbacks run on the UI thread.
	 */
	private Handler mainHandler;
	
	public interface NewsCallback 
	{
		void onLoadState(int state);
		/**
		 * onLoadState receives the page index of a load refused because the same key is still
		 * pending; onArticles receives null articles on failure or when offline.
		 */
		void onArticles(List<NewsItem> articles, int index);
	}

	/**
	 * Holds either a keyword or a tag for one request; that choice decides its pending key and
	 * whether page 1 is saved.
	 */
	class ResponseHandler implements ProtocolListener 
	{
		private NewsCallback callback;
	    private List<NewsItem> articles;
		private String keyString;
		private int page;
		private KeyValue tag;

		public ResponseHandler(String key, int pageIndex, NewsCallback callback)
		{
			this.keyString = key;
			this.page = pageIndex;
			this.callback = callback;
			articles = new ArrayList<NewsItem>();
		}

		public ResponseHandler(KeyValue tag, int pageIndex, NewsCallback callback)
		{
			this.tag = tag;
			this.page = pageIndex;
			this.callback = callback;
			articles = new ArrayList<NewsItem>();
		}

		@Override
		public void onProtocolResult(int error, ResponseParser parser, String url) 
		{
			String key;
			// A non-empty keyword marks a search. Otherwise the key is rebuilt from the tag
			// exactly as loadTagged built it, so the matching pending entry is removed.
			if (!TextUtils.isEmpty(keyString)) 
			{
				key = keyString;
			}
			else 
			{
				key = tagKey(tag);
			}
			
			if (pendingRequests.containsKey(key))
			{
				pendingRequests.remove(key);
			}
			
			String content = parser.content;
			String nextPage = null;
			// Success needs error 0 and a non-empty body; anything else reports null articles for
			// this page.
			if (parser.error == 0 && !TextUtils.isEmpty(content))
			{
				articles = parseArticles(content);
				
				if (callback != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onArticles(articles, page);
						}
					});
				}
				
				try {
					JSONObject json = new JSONObject(parser.content);
					// The server's "page" value is stored as text alongside the content.
					if (json.has("page"))
					{
						nextPage = json.getString("page");
					}
					
					// Only first pages of tagged loads are saved, and these are what
					// queryLocalArticles reads back offline.
					if ((page == 1) && TextUtils.isEmpty(keyString))
					{
						saveRecord(key, nextPage, content);
					}						
				} catch (JSONException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
			}
			else
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onArticles(null, page);
					}
				});
			}
		}
	};

	private NewsCache(Context context) 
	{
		// Holding the application context keeps the static instance from retaining an Activity.
		appContext = context.getApplicationContext();
		pendingRequests = new HashMap<String, ProductListRequest>();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A null tag maps to the key "null", so null-tag loads still share one pending entry and one
	 * stored page.
	 */
	private String tagKey(KeyValue tag) 
	{
		if (tag != null) 
		{
			return tag.toString();
		}
		return "null";
	}
	
    /**
     * Turns a response body into news items. The array field depends on the channel: "articles"
     * for consumer, "article" otherwise, e.g. a non-consumer body with two entries in "article"
     * gives two items. If the channel's field is absent or parsing fails, the error is logged and
     * the items parsed so far are returned.
     */
    private List<NewsItem> parseArticles(String json)
    {
        List<NewsItem> articles = new ArrayList<NewsItem>();
        try
        {
            JSONObject jobj = new JSONObject(json);
            JSONArray parseArray = null;
            if (jobj.has("article") || jobj.has("articles"))  
            {
            	if (ChannelChecks.isConsumerChannel())
            	{
            		parseArray = new JSONArray(jobj.getString("articles"));
            	}
            	else
            	{
            		parseArray = new JSONArray(jobj.getString("article"));
            	}
                if (parseArray != null)
                {
                    for (int i = 0; i < parseArray.length(); i++)
                    {
                        NewsItem articleObj = new NewsItem();
                        articleObj.parseJson2(parseArray.getJSONObject(i).toString());
                        articles.add(articleObj);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return articles;
    }

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NewsCache getInstance(Context context) 
	{
		if (instance == null) 
		{
			instance = new NewsCache(context);
		}
		return instance;
	}

	/**
	 * 查询本地保存的后台文章
	 */
	private void queryLocalArticles(String key, int page, NewsCallback callback)
	{
		// Only page 1 is kept locally. Other pages, and a page 1 with no stored content, report
		// null with index 0, and all of these callbacks run synchronously on the caller's thread,
		// unlike network results.
		if (1 == page)
		{
			NewsStore store = NewsStore.getInstance(appContext);
			NewsArticle newsArticle = store.getArticle(key);
			if(newsArticle.getContent() != null)
			{
				List<NewsItem> articles = parseArticles(newsArticle.getContent());
				callback.onArticles(articles, 1);
			}
			else {
				callback.onArticles(null, 0);
			}
		}
		else {
			callback.onArticles(null, 0);
		}
	}

	/**
	 * Stores one page body under its key, together with the server's page value.
	 */
	private void saveRecord(String key,	String pageNo, String content) 
	{
		NewsArticle article = new NewsArticle();
		article.setTag(key);
		article.setPageNum(pageNo);
		article.setContent(content);
		NewsStore store = NewsStore.getInstance(appContext);
		store.saveArticle(article);
	}

    /**
     * 添加足迹文章
     */
	public long saveArticle(NewsItem article, String time)
	{
		String articleString = null;
		try
		{
			// If serialization fails, the history entry is still saved, with null content.
			articleString = article.toJson().toString();
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		HistoryEntry entry = new HistoryEntry();
		entry.setArticleId(article.getArticleId());
		entry.setContent(articleString);
		entry.setBrowsingTime(time);
		return NewsStore.getInstance(appContext).saveHistory(entry);
	}

	/**
	 * 添加收藏文章: the article collected on its details page, kept as the news item that
	 * getStoredArticles lists (its page is the article's share link)
	 */
	public long saveCollection(ArticleDetail article, String time)
	{
		NewsItem item = new NewsItem();
		item.articleId = article.getId();
		item.setTitle(article.getTitle());
		item.summary2 = article.getSummary();
		item.url = article.getShareLink();
		String articleString = null;
		try
		{
			articleString = item.toJson().toString();
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return NewsStore.getInstance(appContext).saveCollection(item.getArticleId(), articleString, time);
	}

	public List<NewsItem> getStoredArticles(int start, int pageSize)
	{
		return NewsStore.getInstance(appContext).listSaved(start, pageSize);
	}

	public void loadSearch(String keyword, int page, int pageSize, NewsCallback callback)
	{
		// A search already pending for this keyword is not sent again; the caller gets onLoadState
		// with the page instead.
		if (pendingRequests.containsKey(keyword)) 
		{
			callback.onLoadState(page);
		} 
		else if (NetworkUtils.isNetworkAvailable(appContext)) 
		{
			ProductListRequest request = new ProductListRequest(appContext, keyword, page, pageSize);
			request.setArticleName(keyword);
			
			// 只有在登陆的情况下，才传userId
			if (LoginChecker.isLoggedIn(appContext)) 
			{
				request.setUserId(UserManager.getInstance(appContext).getCurrentUser().getUserId());
			}
			
			request.send(true);
			request.setListener(new ResponseHandler(keyword, page, callback));
			pendingRequests.put(keyword, request);
		} 
		else
		{
			// Searches have no offline copy, so when offline the caller gets null articles at
			// once.
			callback.onArticles(null, page);
		}
	}
	
	public void loadTagged(KeyValue tag, int page, int pageSize, NewsCallback callback)
	{
		String key = tagKey(tag);
		if (pendingRequests.containsKey(key)) 
		{
			callback.onLoadState(page);
		} 
		else if (NetworkUtils.isNetworkAvailable(appContext)) 
		{
			ProductListRequest request = new ProductListRequest(appContext, tag, page, pageSize);
			request.send(true);
			request.setListener(new ResponseHandler(tag, page, callback));
			pendingRequests.put(key, request);
		} 
		else 
		{
			// Offline tagged loads fall back to the stored first page.
			queryLocalArticles(key, page, callback);
		}
	}

	/**
	 * Reads browsing history entries, whereas getStoredArticles reads saved collections.
	 */
	public List<NewsItem> queryStoredArticles(int start, int pageSize)
	{
		return NewsStore.getInstance(appContext).listHistory(start, pageSize);
	}
}
