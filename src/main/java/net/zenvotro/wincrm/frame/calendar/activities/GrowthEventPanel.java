/*
 * Shows a paged list of one child's growth records. The constructor registers with the
 * growth-record manager, installs the scroll listener and loads the first page from offset 0.
 * Scrolling to the end makes the listener append the next page, starting at the current item
 * count. A records-changed notice from the manager replaces the list with a fresh first page, and
 * unregister removes the listener and recycles the adapter's bitmaps.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Collection;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.adapter.GrowthDailyAdapter;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.calendar.vaccine.VaccineRecordListener;

/**
 * <b>功能描述：</b> 成长事件列表界面<br>
 *
 */
public class GrowthEventPanel implements VaccineRecordListener{

    /**
     * 成长历程记录mgr<br>
     */
    private GrowthRecordManager logManager;

    /**
     * 成长记录的列表<br>
     */
    private ListView listView;

    /**
     * 调用该适配器的界面<br>
     */
    private Activity activity;

    /**
     * 自定义列表适配器<br>
     */
    private GrowthDailyAdapter eventAdapter;

    /**
     * 当前宝宝<br>
     */
    private UserAccount2.ChildItem userCallback;

    /**
     * 自定义的滚动监听器<br>
     * <p>
     * 监听列表滚动，滚动到列表末尾时加载更多记录。<br>
     * <p>
     */
    class EventScrollListener extends PauseOnScrollListener {

        /**
         * 当前可见的ListView最后一个item的下标<br>
         */
        int lastVisibleIndex;

        /**
         * 是否正在加载更多数据<br>
         */
        private boolean loading = false;

        /**
         * 构造函数<br>
         * <p>
         *
         * @param imageLoader 图片加载器<br>
         * @param pauseOnScroll 功能同父类。是否在手指滑动过程中暂停加载图片。<br>
         * @param pauseOnFling 功能同父类。是否在快速滑动过程中暂停加载图片。<br>
         *
         */
        public EventScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            // 构造函数，绑定ImageLoader和2个bool值。
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        /**
         * <b>功能描述：</b>滚动过程中触发，记录最后一个可见的item下标<br>
         * <p>
         *
         * @param view list对象<br>
         * @param firstVisibleItem 第一个可见item的下标<br>
         * @param visibleItemCount 可见item的数目<br>
         * @param totalItemCount item总数目<br>
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The parent call comes first; setupList passes false for both flags, so image loading
            // is not paused while scrolling.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            //获取最后一个可见item的下标，保存在成员变量里面
            lastVisibleIndex = firstVisibleItem + visibleItemCount;
        }

        /**
         * <b>功能描述：</b>滚动状态改变时触发，滚动到末尾时加载更多列表数据<br>
         * <p>
         *
         * @param view list对象<br>
         * @param scrollState 滚动状态<br>
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);

            // The count serves both as the end test and as the next page's offset, e.g. 20 loaded
            // rows request records from offset 20; with an empty list both values are 0, so any
            // scroll state change requests from offset 0.
            int itemsLastIndex = eventAdapter.getCount();
            //已经滚动到末尾？
            if (lastVisibleIndex == itemsLastIndex && !loading) {
                // loadRecords returns its page directly on this thread, so the flag is set and
                // cleared within the same call and only guards against re-entry during it.
                loading = true;
                //从当前数目开始分页读取。
                eventAdapter.addItems(logManager.loadRecords(userCallback.getItemId(), itemsLastIndex));
                loading = false;
            }
        }
    }

    /**
     * <b>功能描述：</b>配置列表<br>
     *
     */
    private void setupList() {
        // 设置滚动监听器
        listView.setOnScrollListener(new EventScrollListener(ImageLoader.getInstance(), false, false));

        //设置适配器。
        setupAdapter();
    }

    /***
     * <b>功能描述：</b>配置列表适配器<br>
     *
     */
    private void setupAdapter() {
    	//初始化自定义的适配器，为ListView对象设置适配器对象。
    	eventAdapter = new GrowthDailyAdapter(this.activity, this.listView);
        listView.setAdapter(eventAdapter);
        //初始化适配器的数据变量。
        eventAdapter.setItems(logManager.loadRecords(userCallback.getItemId(), 0));
    }


    /**
     * <b>功能描述：</b>构造函数<br>
     * <p>
     *
     * @param act activity对象<br>
     * @param child 当前宝宝<br>
     *
     */
    public GrowthEventPanel(Activity act, UserAccount2.ChildItem child) {
        super();
    	this.activity = act;
    	this.userCallback = child;
    	//初始化listview
		this.listView = (ListView) LayoutInflater.from(act).inflate(R.layout.wincrm_acvt_cldr_growth_event, null);
    	//初始化mgr。
    	this.logManager = GrowthRecordManager.getInstance();
    	this.logManager.addListener(this);
        // Must run after listView is inflated and logManager is set, because setupAdapter loads
        // the first page through both.
        this.setupList();
    }

    /**
     * <b>功能描述：</b>获取ListView<br>
     *
     * @return 成长事件列表对应的ListView<br>
     *
     */
    public ViewGroup getView() {
        return listView;
    }

    @Override
    public void onGrowthLogDatesLoaded(Collection<String> dates, String childId, String minRange, String maxRange) {
    }

    @Override
    public void onHeightRecordsLoaded(List<ProductSpec> events, String userId) {
    }

    @Override
    public void onWeightRecordsLoaded(List<ProductSpec> events, String userId) {
    }

    @Override
    public void onRecordsChanged() {
    	// Replaces all items with the first page from offset 0, discarding pages that scrolling
    	// appended.
    	this.eventAdapter.setItems(logManager.loadRecords(userCallback.getItemId(), 0));
    }

    public void unregister() {
    	//移除mgr里面的这个对象。
    	this.logManager.removeListener(this);
        // Bitmaps are recycled after the listener is removed, so onRecordsChanged no longer
        // refills this adapter.
        eventAdapter.recycleBitmaps();
    }
}
