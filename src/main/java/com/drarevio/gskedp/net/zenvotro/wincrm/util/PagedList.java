/*
 * Tracks page-by-page loading into one growing list and leaves the fetching to a callback.
 * loadMore asks for the page after the current one, and refresh clears the list and asks for page
 * 1 again. The caller must answer each request with onPageLoaded, passing the page or null on
 * failure. That call appends the items, commits the page number and reports through
 * onLoadStateChanged whether another page may exist.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页+list控件初始化
 */
public class PagedList<T>
{
    private PagedListCallback callback;
    private ArrayList<T> items = new ArrayList();//数组
    private int currentPage = 1;//默认页1
    /**
     * -1 means no total cap; nothing in this class changes it.
     */
    private int limit = -1;//数据总数上限
    private int pageSize = 20;//页内容大小
    /**
     * The page asked for but not yet answered. It becomes currentPage only after onPageLoaded
     * receives a non-null list.
     */
    private int requestedPage;

    /**
     * 分页+list控件初始化
     * @param callback
     */

    public PagedList(PagedListCallback callback)
    {
        this.callback = callback;
    }
    private void fetchPage(boolean pageAdd, int index)
    {
        if (pageAdd)
        {
            // For example, with currentPage 1, loadMore asks for page 2.
            this.requestedPage = (index + 1);//页面增加
        }
        else
        {
            // On refresh the list is emptied and listeners are notified before the request goes
            // out, so the empty state shows while page 1 loads.
            this.currentPage = 1;
            this.requestedPage = index;
            this.items.clear();
            this.callback.notifyDataChanged(this);
        }
        this.callback.requestPage(this.requestedPage, this.pageSize, this);
    }


    public void loadMore()
    {
        fetchPage(true, this.currentPage);//载入下一页
    }


    public void onPageLoaded(List<T> objects)
    {
        // Null means the load failed. currentPage stays as it was and more loading is reported as
        // unavailable.
        if (objects == null)//分载入失败
        {
            this.callback.onLoadStateChanged(false, this);
            return;
        }
        this.items.addAll(objects);
        this.callback.notifyDataChanged(this);
        this.currentPage = this.requestedPage;
        if ((this.limit != -1) && (this.items.size() >= this.limit))//达到最后一页
        {
            this.callback.onLoadStateChanged(false, this);
        }
        else if (objects.size() < this.pageSize)//最后一页
        {
            this.callback.onLoadStateChanged(false, this);
        }
        else
        {
            this.callback.onLoadStateChanged(true, this);
        }
    }


    public void refresh()
    {
        fetchPage(false, 1);//刷新重第一页
    }



    public ArrayList<T> getItems()
    {
        return this.items;
    }
    public static abstract interface PagedListCallback
    {
        public abstract void requestPage(int page, int pageSize, PagedList pagedList);
        public abstract void notifyDataChanged(PagedList pagedList);
        public abstract void onLoadStateChanged(boolean hasMore, PagedList pagedList);
    }
}
