/*
 * List page base that sends item clicks on its ListView to the overridable onListItemClick, and on
 * pause cancels any pending focus request and drops its reference to the list view.
 */
package net.zenvotro.component.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 列表页面基类
 */
public class ListPage extends BasePage {
    /** 根视图 */
    private View rootView;
    /** 列表 */
    protected ListView listView;
    /** 适配器 */
    protected ListAdapter adapter;

    /**
     * Created without a looper argument, so it posts to the thread that constructs the page.
     */
    protected Handler handler = new Handler();
    private boolean listLoaded = false;

    /**
     * 创建Page
     */
    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
    }

    /**
     * 获取View
     */
    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * 需要获取焦点的Runnable
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Tells the list that it is available to take focus.
            listView.focusableViewAvailable(listView);
        }
    };

    /**
     * 列表选项监听
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // parent is the ListView that was clicked, so the cast hands subclasses the list
            // itself.
            onListItemClick((ListView) parent, v, position, id);
        }

    };

    /**
     * Empty by default; subclasses override it to react to a row click.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    };

    @Override
    public void onPause() {
        // The focus runnable is removed before listView is cleared, because running it afterwards
        // would dereference a null listView.
        handler.removeCallbacks(focusRunnable);
        // 重置列表
        if (listView != null) {
            // After a pause listView is null, so subclasses must assign it again before using it.
            listView = null;
        }
    }

}
