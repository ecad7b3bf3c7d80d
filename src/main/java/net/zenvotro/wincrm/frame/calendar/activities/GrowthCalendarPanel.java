/*
 * Drives a calendar screen for one child. The constructor inflates the layout, registers with the
 * growth-record and alert manager singletons, and requests record dates for the visible range and
 * alerts for the month. The managers answer through the listener callbacks. These fill two caches
 * keyed by "start|end" and then choose the drawer content: the selected day's records when that
 * day has any, otherwise the month's vaccine reminders. Tapping a reminder starts a background
 * lookup of its downloaded file, which is decrypted and loaded. The message handler then hides the
 * progress dialog and opens web content.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.cache.EncryptedFileCache;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.widget.calendar.WinCalendarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.adapter.GrowthTipsAdapter;
import net.zenvotro.wincrm.frame.calendar.adapter.VaccineTipsAdapter;
import net.zenvotro.wincrm.frame.calendar.vaccine.AlertListener;
import net.zenvotro.wincrm.frame.calendar.vaccine.CalendarAlertManager;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.calendar.vaccine.VaccineRecordListener;
import net.zenvotro.wincrm.frame.calendar.views.WinSlidingDrawer;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentshare.pagecache.PageCacheManager;
import net.zenvotro.wincrm.frame.contentshare.pagecache.model.PageIndex;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareContentCache;

/**
 * <b>功能描述：</b>成长历程日历视图界面。<br>
 * 在日历视图中显示宝宝的成长记录日期。<br>
 * 点击日历上有记录的日期会弹出相应日期的宝宝成长事件。<br>
 * 点击其他日期展示当月的宝宝疫苗提醒消息列表。
 */
public class GrowthCalendarPanel implements WinCalendarView.OnDayClickedListener, WinCalendarView.OnCalendarChangeListener, AlertListener ,VaccineRecordListener, WinSlidingDrawer.SlidingListener {

    /**
     * 调试使用的类名<br>
     */
	private static final String TAG = GrowthCalendarPanel.class.getSimpleName();

    /**
     * 成长历程记录mgr<br>
     */
    private GrowthRecordManager logManager;

    /**
     * 事件提醒mgr<br>
     */
    private CalendarAlertManager vaccineManager;

    /**
     * 缓存下载对象<br>
     */
    private DownloadManager downloadCache;

    /**
     * 缓存下载记录DB<br>
     */
    private DownloadDatabase downloadDao;

    /**
     * 当前显示宝宝的成长记录日期缓存<br>
     * <p>
     * 以“开始日期|结束日期”作为键值缓存宝宝成长记录日期。<br>
     * <p>
     */
    private Map<String, Collection<String>> logDatesCache = new HashMap<String, Collection<String>>();

    /**
     * 当前显示宝宝的疫苗提醒缓存<br>
     * <p>
     * 以“月开始日期|月结束日期”作为键值缓存疫苗提醒的内容。<br>
     * <p>
     */
    private Map<String, List<Activity3>> vaccineTipsCache = new HashMap<String, List<Activity3>>();

    /**
     * 是否正在创建侧滑视图<br>
     * <p>
     * 创建侧滑视图需要时间。这里为它加上相应的状态标志位，布局完成后复位。
     * <p>
     */
    private boolean tipsBusy = false;

    /**
     * 侧滑的状态标志<br>
     * <p>
     * 存放侧滑内容的状态标志。<br>
     * 键值是“vacc”或“log”，表示Vaccine或Event。“log”对应的值是当前显示的日期。
     * <p>
     */
    private Map<String, String> tipsState = new HashMap<String, String>(1);

    /**
     * 视图对象<br>
     */
    private ViewGroup rootView;

    /**
     * 侧滑的vaccine视图<br>
     */
    private View vaccineTipsView = null;

    /**
     * 侧滑的成长记录列表视图<br>
     */
    private ListView tipsListView = null;

    /**
     * 日历控件<br>
     */
    private WinCalendarView calendarView;

    /**
     * 进度条对话框对象<br>
     */
    private ProgressDialog progressDialog;

    /**
     * 界面宿主<br>
     */
    private Activity activity;

    /**
     * 当前宝宝<br>
     */
    private UserAccount2.ChildItem userCallback;

    /**
     * 当前用户<br>
     */
    private CustomerInfo user;

    /**
     * 可拖动的list抽屉<br>
     */
    private WinSlidingDrawer slidingDrawer;

    /**
     * 消息处理器<br>
     * 内容加载回调通过它回到界面线程处理。
     * <p>
     */
    private Handler handler;

    /**
     * 疫苗侧滑菜单项目的点击事件监听器<br>
     * 在构造函数中初始化。
     * <p>
     */
    private AdapterView.OnItemClickListener vaccineItemClickListener;

    /**
     * <b>功能描述：</b>界面使用的消息处理器<br>
     * <p>
     * 收到内容加载结果后隐藏进度条，并打开网页内容。<br>
     *
     */
    private static class CalendarMessageHandler extends Handler {

        /**
         *  成长历程界面的弱引用<br>
         */
        private final WeakReference<GrowthCalendarPanel> ownerRef;

        /**
         * 构造函数<br>
         * <p>
         *
         * @param owner 界面对象的引用<br>
         *
         */
        public CalendarMessageHandler(GrowthCalendarPanel owner) {
            // Only a weak reference is kept, so a message still queued after the panel is
            // discarded finds null and is ignored instead of keeping the panel and its activity
            // reachable.
            ownerRef = new WeakReference<GrowthCalendarPanel>(owner);
        }

        /**
         * <b>功能描述：</b>处理消息<br>
         * <p>
         *
         * @param msg 消息对象<br>
         */
        @Override
        public void handleMessage(Message msg) {
            // This handler was built with the no-argument Handler constructor inside the panel's
            // constructor, so messages run on that thread's looper, where the dialog and
            // navigation calls are made.
            GrowthCalendarPanel owner = ownerRef.get();
            if (owner != null) {
                //隐藏打开进度条。
                owner.hideProgress();

                Bundle datas = msg.getData();
                // Error messages are sent with sendEmptyMessage and carry no data, so getData
                // yields an empty bundle and they stop here after only hiding the dialog.
                if (datas.size() == 0){
                    return;
                }

                switch(msg.what){
                    // Value 12 is the content type that fetchContent passes as what after
                    // ShareContentCache loads; its bundle holds contentdir, contentid and
                    // contenttitle, which are copied into the intent as extras.
                    case 12:{
                        //启动webview。
                        Class<?> cls = WinCordovaHelper.getWebContentActivity();
                        // When no web content activity class is available, the loaded result is
                        // dropped; the dialog is already hidden.
                        if (cls != null) {
                            Intent intent = new Intent(owner.activity, cls);
                            intent.putExtras(datas);
                            NaviEngine.doJumpForward(owner.activity, intent);
                        }
                    }
                    default:break;
                }
            }
        }
    }

    /**
     * <b>功能描述：</b>根据内容类型读取其中的内容<br>
     *
     * @param type 内容类型<br>
     * @param cachePath 内容存放的路径<br>
     * @param contentId 内容id<br>
     * @param title 内容标题<br>
     *
     */
    private void fetchContent(final int type, final String cachePath, final String contentId, final String title) {

        // type comes from ApkInfoUtils.getFileType in fetchAndOpen; 11 and 12 pick different
        // loaders, each success posts a message whose what equals the type, and each error posts
        // -1.
        if (11 == type) {
            //加载cachePath的内容，成功后通知handler。
            PageCacheManager.getInstance(activity).loadPages(cachePath, new PageCacheManager.PageCacheListener() {

                @Override
                public void onLoaded(String cachePathLoaded, String contentDir, PageIndex index) {

                    //加载成功，通知handler。
                    Message msg = handler.obtainMessage(type);
                    Bundle bundle = new Bundle();
                    // Only this type-11 bundle carries the loaded cache key; the type-12 bundle
                    // below omits it.
                    bundle.putString("cachekey", cachePathLoaded);
                    bundle.putString("contentdir", contentDir);
                    bundle.putString("contentid", contentId);
                    bundle.putString("contenttitle", title);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(String errorMsg) {
                    handler.sendEmptyMessage(-1);
                }
            });
        }

        if (12 == type) {
            //加载cachePath的内容，成功后通知handler开启webview。
            ShareContentCache.getInstance(activity).loadContent(cachePath, new ShareContentCache.Callback() {
                @Override
                public void onSuccess(String cachePathLoaded, String contentDir) {
                    //加载成功，开启webview。
                    Message msg = handler.obtainMessage(type);
                    Bundle bundle = new Bundle();
                    bundle.putString("contentdir", contentDir);
                    bundle.putString("contentid", contentId);
                    bundle.putString("contenttitle", title);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(String err) {
                    handler.sendEmptyMessage(-1);
                }
            });
        }
    }

    /**
     * <b>功能描述：</b>获取文件并打开其中的内容<br>
     *
     * @param originPath 文件路径<br>
     * @param contentId 内容id<br>
     * @param title 内容标题<br>
     *
     */
    private void fetchAndOpen(String originPath, final String contentId, final String title) {

        //获取文件，再根据类型打开
        final EncryptedFileCache cache = EncryptedFileCache.getInstance(activity);
        // The cache resolves originPath to a decrypted local file. Each failure path below posts
        // -1, which dismisses the progress dialog that OpenContentTask showed.
        cache.requestFile(originPath, new EncryptedFileCache.DecryptListener() {

            @Override
            public void onSuccess(String originPath, String filePath) {

                //判断文件是否可以读取
                InputStream is = ApkInfoUtils.openInputStream(activity, filePath);
                // The stream only probes whether the file can be read; it is closed at once, and a
                // failed close is just logged.
                if (is == null){
                    handler.sendEmptyMessage(-1);
                    return;
                }else{
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }

                //内容类型
                int type = ApkInfoUtils.getFileType(activity, filePath);

                // Only types 11 and 12 have loaders; any other type is treated as an unusable
                // file.
                switch (type) {
                    case 11:
                    case 12:
                        fetchContent(type, filePath, contentId, title);
                        break;

                    default:
                        // The -1 message dismisses the dialog first; the unrecognised decrypted
                        // file is then deleted.
                        handler.sendEmptyMessage(-1);
                        //删除未知文件，以后可以重新下载。
                        FileUtil.deleteFile(filePath);
                        break;
                }
            }


            @Override
            public void onFailure(String errorMsg) {
                handler.sendEmptyMessage(-1);
            }

        });
    }

    /**
     * <b>功能描述：</b>构造键值<br>
     * <p>
     *
     * @param s 开始时间<br>
     * @param e 结束时间<br>
     *
     * @return 键值描述字符串<br>
     */
    private String buildKey(String s, String e){
        // Keys join start and end with a pipe, e.g. buildKey("a", "b") gives "a|b"; a lookup only
        // hits when the same range is passed in the same order.
        return s + "|" + e;
    }

    /**
     * <b>功能描述：</b>显示日历事件<br>
     * <p>
     *
     * @param date 选中的日期<br>
     *
     */
    private void showEventTips(String date){
        //尽量不影响下一个操作。
        if (tipsBusy || (tipsState.containsKey("log") && tipsState.get("log").equals(date))) {
            // Skips when an earlier drawer view is still waiting for its first layout, or when the
            // "log" entry already holds this date, so repeated taps on the same day do not rebuild
            // the list; callers remove "log" first to force a rebuild.
            return;
        }

        // Dropping "vacc" and storing the date marks the drawer as showing day records, so a later
        // tap on a day without records rebuilds the vaccine tips.
        tipsState.remove("vacc");
        tipsState.put("log", date);
        tipsBusy = true;
        // A new list is inflated on every call and replaces whatever the drawer held.
        tipsListView = (ListView) LayoutInflater.from(this.activity).inflate(R.layout.wincrm_acvt_cldr_event_tips_layout, null);
        slidingDrawer.setView(tipsListView);

        final GrowthTipsAdapter adapter = new GrowthTipsAdapter(this.activity, tipsListView);
        tipsListView.setAdapter(adapter);
        // The records come back directly from the manager before layout, so the height measured
        // below already includes them.
        adapter.setItems(logManager.getRecordsOnDate(userCallback.getItemId(), date));
        // The collapsed height is 105 dp plus the list's top padding; e.g. if 105 dp converts to
        // 210 px and the padding is 10 px, the minimum is 220 px.
        final int minHeight = ScreenUtils.dpToPx(this.activity, 105.0F) + tipsListView.getPaddingTop();
        slidingDrawer.setInitMainHeight(minHeight);
        tipsListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                // The real height is only known after layout, so the expanded drawer height is set
                // here; a list shorter than minHeight is raised to it so the maximum never falls
                // below the initial height.
                int realHeight = tipsListView.getHeight();
                if (realHeight < minHeight) {
                    realHeight = minHeight;
                }

                slidingDrawer.setMaxMainHeight(realHeight);

                // Removing the listener makes this a one-shot measurement. Clearing tipsBusy
                // afterwards reopens showEventTips and showVaccineTips; until a layout pass
                // happens, both stay blocked.
                tipsListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                tipsBusy = false;
            }

        });
    }


    /**
     * <b>功能描述：</b>使用id实例化控件。
     * <p>
     *
     */
    private void bindViews() {
        //获取日历对象
        this.calendarView = (WinCalendarView) rootView.findViewById(R.id.calendar_view);
        //设置关联的scrollview。
        this.calendarView.setScrollView((ScrollView) rootView.findViewById(R.id.calendar_sv));
        //监听日历改变事件。
        this.calendarView.setOnCalendarChangeListener(this);
        //监听点击事件。
        this.calendarView.setOnDayClickedListener(this);

        // Must run after rootView is inflated; the calendar and drawer listeners send clicks,
        // range changes and drawer events back into this panel.
        this.slidingDrawer = (WinSlidingDrawer) rootView.findViewById(R.id.win_sliding_drawer);
        this.slidingDrawer.setSlidingListener(this);
    }


    /**
     * <b>功能描述：</b>加载宝宝的疫苗提醒和成长日志<br>
     * <p>
     *
     */
    private void loadData(){
        //加载提醒
        vaccineManager.syncFromServer(user, this.activity, "4accine");
        // Alerts use the displayed month's bounds, while the growth log below uses the calendar's
        // full visible range; the two caches' keys follow this split.
        vaccineManager.loadEventsAndNotify(userCallback.getItemId(), calendarView.getMonthStartDate(), calendarView.getMonthEndDate());
        //加载成长日志
        logManager.loadGrowthLogDates(userCallback.getItemId(), calendarView.getStartDate(), calendarView.getEndDate());
    }

    /**
     * <b>功能描述：</b>显示进度条<br>
     * <p>
     *
     */
    private void showProgress() {
        // A new dialog is created only when none is showing, so overlapping calls do not stack
        // dialogs; it is cancelable, so the user may close it while loading continues.
        if(progressDialog == null || !progressDialog.isShowing()){
        	progressDialog = ProgressDialog.show(this.activity, null, this.activity.getString(R.string.calendar_onprocing), true, true);
        }
    }

    /**
     * <b>功能描述：</b>隐藏进度条<br>
     *
     */
    private void hideProgress() {
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
        }
    }

    /**
     * <b>功能描述：</b>显示当月的疫苗提醒<br>
     *
     */
    private void showVaccineTips(){
        // As in showEventTips, nothing happens while an earlier drawer view still awaits layout.
        if (tipsBusy) {
            return;
        }

        // Vaccine tips are cached per month, so the key uses the month start and end rather than
        // the visible range.
        final String key = buildKey(calendarView.getMonthStartDate(), calendarView.getMonthEndDate());
        // Removing "log" lets a later tap on a record day rebuild the event list, even for the
        // date shown before.
        tipsState.remove("log");
        tipsBusy = true;
        vaccineTipsView = (LayoutInflater.from(this.activity).inflate(R.layout.wincrm_acvt_cldr_vaccine_tips_layout, null));
        ListView listView = ((ListView) vaccineTipsView.findViewById(R.id.calendar_vaccine_tips_listview));
        TextView title = ((TextView) vaccineTipsView.findViewById(R.id.calendar_vaccine_tips_title));
        TextView title2 = ((TextView) vaccineTipsView.findViewById(R.id.calendar_vaccine_tips_title_2));
        this.slidingDrawer.setView(vaccineTipsView);

        //没有数据时显示提示文字。
        if (vaccineTipsCache.isEmpty() || !vaccineTipsCache.containsKey(key)) {
            title2.setText(R.string.calendar_vaccine_month_tips_no);
            title2.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);

            vaccineTipsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                @Override
                public void onGlobalLayout() {
                    // The no-data view's height becomes both the collapsed and the expanded drawer
                    // height, so the drawer cannot open further; unlike the list branch, a zero
                    // height is applied as is.
                    int realHeight = vaccineTipsView.getHeight();

                    slidingDrawer.setInitMainHeight(realHeight);
                    slidingDrawer.setMaxMainHeight(realHeight);

                    vaccineTipsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    tipsBusy = false;
                }
            });
        }else{
            // The title is formatted with the child's name, and the adapter gets the child's
            // birthday along with the cached alerts.
            title.setText(this.activity.getString(R.string.calendar_vaccine_month_tips, userCallback.getName()));
            VaccineTipsAdapter adapter = new VaccineTipsAdapter(this.activity, vaccineTipsCache.get(key), userCallback.getBirthday());
            listView.setAdapter(adapter);
            // Item taps go to the listener built in the constructor, which looks up the reminder's
            // downloaded content.
            listView.setOnItemClickListener(this.vaccineItemClickListener);

            vaccineTipsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                @Override
                public void onGlobalLayout() {

                    int realHeight = vaccineTipsView.getHeight();
                    // A zero height means the list is not measured yet; the listener stays
                    // registered and tipsBusy stays set until a later layout pass reports a real
                    // height.
                    if (realHeight == 0) {
                        return;
                    }

                    slidingDrawer.setInitMainHeight(realHeight);
                    slidingDrawer.setMaxMainHeight(realHeight);

                    vaccineTipsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    tipsBusy = false;
                }
            });
        }
    }

    /**
     * <b>功能描述：</b>获取日历视图控件<br>
     *
     * @return 日历视图控件<br>
     */
    public ViewGroup getView() {
        return this.rootView;
    }

    /**
     * <b>功能描述：</b>实现OnDayClickedListener接口<br>
     *
     * @param date 被点击的一天<br>
     *
     */
    @Override
    public void onDayClicked(String date) {
        // A day tap and a range change record the same statistics event id.
        WinStatUtils.addEvent(activity, "FC_B102", FeedbackMessages.getMessage("FC_B102"));
        //显示已经记录的记录。
        String key = buildKey(calendarView.getStartDate(), calendarView.getEndDate());
        if (!logDatesCache.containsKey(key) || !logDatesCache.get(key).contains(date)) {
            key = buildKey(calendarView.getMonthStartDate(), calendarView.getMonthEndDate());
            // Vaccine tips are rebuilt unless the "vacc" entry already equals the current month
            // key.
            if (!tipsState.containsKey("vacc")) {
                showVaccineTips();
            }else if (!tipsState.get("vacc").equals(key) ){
                showVaccineTips();
            }
        }else{
            showEventTips(date);
        }
    }

    /**
     * <b>功能描述：</b>实现OnCalendarChangeListener接口<br>
     *
     * @param startDate 日历的开始时间<br>
     * @param endDate 日历的结束时间<br>
     *
     */
    @Override
    public void onCalendarChanged(String startDate, String endDate) {
        WinStatUtils.addEvent(activity, "FC_B102", FeedbackMessages.getMessage("FC_B102"));
        // Record dates use the new range from the arguments, while alerts use the calendar's month
        // bounds; the results come back through onGrowthLogDatesLoaded and onAlertsLoaded.
        logManager.loadGrowthLogDates(userCallback.getItemId(), startDate, endDate);
        vaccineManager.loadEventsAndNotify(userCallback.getItemId(), calendarView.getMonthStartDate(), calendarView.getMonthEndDate());
    }

    @Override
    public void onGrowthLogDatesLoaded(Collection<String> dates, String childId, String minRange, String maxRange) {
        // The range start and end form the cache key and are compared with the calendar's dates
        // below.
        String cacheKey = buildKey(minRange, maxRange);
        // The old entry for this range is dropped first, so a null result leaves no stale dates
        // cached and returns without updating the dots.
        logDatesCache.remove(cacheKey);

        if (dates != null) {
            logDatesCache.put(cacheKey, dates);
        }else{
            return;
        }

        //如果回调的时候，日历的日期范围改变，就不应该显示成长记录圆点。
        if (minRange.equals(calendarView.getStartDate()) && maxRange.equals(calendarView.getEndDate()) ) {
            //显示圆点。
            calendarView.setLogDates(dates);
            //更新列表。
            String selectedDay = calendarView.getSelectedDay();
            // If the selected day has records, removing "log" gets past the same-date check in
            // showEventTips, so the list is rebuilt with fresh records; a pending layout can still
            // make showEventTips return early.
            if (selectedDay != null) {
                if (dates.contains(selectedDay)) {
                    tipsState.remove("log");
                    showEventTips(selectedDay);
                }
            }
        }
    }

    @Override
    public void onHeightRecordsLoaded(List<ProductSpec> events, String userId) {
    }

    @Override
    public void onWeightRecordsLoaded(List<ProductSpec> events, String userId) {
    }

    @Override
    public void onAlertsLoaded(List<Activity3> alerts, String userId, String start, String end) {
        // Empty or null results are not cached, and an earlier non-empty list for the same key
        // stays in place.
        if (alerts != null && !alerts.isEmpty()) {
            vaccineTipsCache.put(buildKey(start, end), alerts);
        }

        String month = calendarView.getMonthEndDate();
        // Only a load for the displayed month, matched by its end date, refreshes the drawer;
        // results for other months are only cached.
        if (!end.equals(month)) {
            return;
        }

        //当前月的加载完成了，就看当前显示哪个。
        String selectedDay = calendarView.getSelectedDay();
        if (selectedDay != null) {
            // The record-day check uses the visible-range key, as onDayClicked does, so a selected
            // day with records keeps its event list instead of switching to vaccine tips.
            String key = buildKey(calendarView.getStartDate(), calendarView.getEndDate());
            if (logDatesCache.containsKey(key) && logDatesCache.get(key).contains(selectedDay)) {
                showEventTips(selectedDay);
                return;
            }
        }

        showVaccineTips();
    }

    @Override
    public void onRecordsChanged() {
        // The constructor registers with the managers before bindViews assigns calendarView, so a
        // change notice that arrives in that window is ignored here.
        if (calendarView != null) {
            logManager.loadGrowthLogDates(userCallback.getItemId(), calendarView.getStartDate(), calendarView.getEndDate());
        }
    }

    @Override
    public void onDrawerClosed() {

    }


    @Override
    public void onChanged() {
        // Reloads the current month's alerts; the result arrives through onAlertsLoaded, which
        // refreshes the drawer only if that month is still shown.
        String calStart = calendarView.getMonthStartDate();
        String calEnd = calendarView.getMonthEndDate();
        vaccineManager.loadEventsAndNotify(userCallback.getItemId(), calStart, calEnd);
    }

    @Override
    public void onDrawerOpened() {

    }

    /**
     * <b>功能描述：</b>构造函数<br>
     * <p>
     *
     * @param act 界面宿主<br>
     * @param user 当前用户<br>
     * @param child 当前宝宝<br>
     *
     */
    public GrowthCalendarPanel(Activity act, CustomerInfo user, UserAccount2.ChildItem child) {
        super();
        activity = act;
        this.user = user;
        this.userCallback = child;

        // The handler is created before loadData runs, so it exists and is bound to the
        // constructing thread's looper before any result is posted to it.
        this.handler = new CalendarMessageHandler(this);
        this.vaccineItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	//将要打开不同event对应的缓存对象。
                Activity3 item = (Activity3) parent.getAdapter().getItem(position);

                // 只有特定渠道可以打开疫苗提醒对应的内容。
                if (ChannelChecks.isRegionalVaccineChannel() || ChannelChecks.isVaccineChannel()) {
                    // The database lookup runs in an AsyncTask; in other channels a tap does
                    // nothing.
                    new OpenContentTask().execute(new Activity3[] { item });
                }
            }
        };

        // Inflated with no parent; getView hands this root to the caller to attach.
        rootView = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.wincrm_acvt_cldr_growth_calendar, null);
        //初始化其他成员。
        logManager = GrowthRecordManager.getInstance();
        // Listeners are added before loadData so its results reach this panel; unregister must
        // later remove both.
        logManager.addListener(this);
        vaccineManager = CalendarAlertManager.getInstance();
        vaccineManager.addListener(this);
        //缓存相关组件。
        downloadCache = DownloadManager.getInstance(act.getApplicationContext());
        downloadDao = DownloadDatabase.getInstance(act);

        // bindViews must come before loadData, because loadData reads the calendar's date bounds.
        bindViews();
        loadData();
    }

    /**
     * <b>功能描述：</b>注销内部监听器<br>
     * <p>
     *
     */
    public void unregister() {
        // Undoes both registrations made in the constructor so the singleton managers stop calling
        // back into this panel.
        logManager.removeListener(this);
        vaccineManager.removeListener(this);
    }

    /**
     * <b>功能描述：</b>打开疫苗提醒对应的已下载内容<br>
     * <p>
     *
     */
    private class OpenContentTask extends AsyncTask {


        /**
         * Runs on the AsyncTask worker thread and uses only args[0]. It matches the reminder to a
         * download-database row and returns a ContentItem only when that file exists and is fully
         * downloaded; otherwise it returns null.
         */
        protected ContentItem findContent(Activity3... args) {
            ContentItem content = null;
            Activity3 activity3 = args[0];

            String info = activity3.getInfo();
            //返回的结构体里面可能会存在info字段为空的情况。注意判定非法。
            if (TextUtils.isEmpty(info)) {
                // An empty info field falls back to the reminder's title as the lookup text.
                info = activity3.getTitle();
            }
            String selection;
            String[] selectionArgs;

            //渠道差别
            if(ChannelChecks.isVaccineChannel()) {
                // The vaccine channel cuts the text at the first full-width or ASCII opening
                // parenthesis and does a prefix LIKE match. For example, "Vaccine A（dose 1）"
                // becomes "Vaccine A", giving the argument "Vaccine A%". Other channels need an
                // exact res_info match.
                selection = "res_info like ?";

                if (info != null && info.indexOf("（") != -1) {
                    info = info.substring(0, info.indexOf("（"));
                }

                if (info != null && info.indexOf("(") != -1) {
                    info = info.substring(0, info.indexOf("("));
                }

                selectionArgs = new String[] { info + "%"};
            }else {
                selection = "res_info = ?";
                selectionArgs = new String[] { info };
            }

            // The statistic records the lookup text after any trimming.
            WinStatUtils.addEvent(activity, "FC-4210-ClickFile", info);

            Cursor cursor = null;
            try {
                cursor = GrowthCalendarPanel.this.downloadDao.queryWhere(selection, selectionArgs);
                // Only the first matching row is used.
                if (cursor.moveToNext()) {
                    String orignPath = cursor.getString(cursor.getColumnIndex("res_url"));
                    // A live task from the download manager is preferred over the stored row, so
                    // the byte counts reflect a download still running.
                    DownloadTask task = GrowthCalendarPanel.this.downloadCache.findTask(orignPath);
                    if (task == null) {
                        task = GrowthCalendarPanel.this.downloadDao.toInfo(cursor);
                    }

                    // Complete means current bytes equal total bytes; e.g. 500 of 1000 bytes fails
                    // the check and yields no content.
                    boolean isDownLoaded = (task.getCurrentBytes() == task.getTotalBytes());

                    String description = task.getFilePath();
                    //只有文件存在且下载完成时才能打开。
                    if (new File(description).exists() && isDownLoaded) {
                        content = new ContentItem();

                        // With no stored info text, the title falls back to the file's name.
                        if (TextUtils.isEmpty(task.getRecord().info)) {
                            content.setTitle(new File(task.getFilePath()).getName());
                        }else{
                            content.setTitle(task.getRecord().info);
                        }

                        //路径中不含记录的文件名时，用记录的文件名替换路径中的文件名。
                        String fileName = task.getRecord().replace;
                        if (TextUtils.isEmpty(fileName) || description.contains(fileName)) {
                            //do nothing
                        }else{
                            // Keeps the directory up to the last slash and appends the record's
                            // file name, e.g. "/dl/x.tmp" with replace "guide.zip" becomes
                            // "/dl/guide.zip"; a path with no slash is replaced by the name alone.
                            description = description.substring(0, description.lastIndexOf("/") + 1);
                            description += task.getRecord().replace;
                        }
                        content.setDescription(description);
                        content.setUrl(task.getRecord().url);
                        content.setDownloadDisabled(isDownLoaded);
                        content.setNote(orignPath);
                        content.setTask(task);
                        content.setExtraText(task.getRecord().extra);
                    }
                }
            }finally {
                 // The cursor is closed in finally, so it is released even when a lookup step
                 // throws.
                 if (cursor != null) {
                     cursor.close();
                 }
            }

            return content;
        }

        protected void handleResult(ContentItem content) {
            // Called from onPostExecute, so this runs on the UI thread and may touch the dialog
            // and toasts.
            super.onPostExecute(content);

            // Null means no matching row, or a file that is missing or incomplete; the dialog is
            // hidden without a message.
            if (content == null) {
                //无法找到对应的文件。不弹框提示。
                hideProgress();
            }else{
                //文件正在下载。弹框提示。
                if(!content.isDownloadDisabled()){
                    hideProgress();
                    ToastHelper.showMessage(activity, R.string.downloading) ;
                    return;
                }

                String cachePath = content.getDescription();
                // The dialog stays up until the handler gets either the load result or a -1
                // message from fetchAndOpen.
                fetchAndOpen(cachePath, content.getTask().getRecord().id, content.getTitle());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The task is untyped, so params is cast back to Activity3[]; the click listener calls
            // execute with an Activity3 array, which makes the cast hold.
            return findContent((Activity3[]) params);
        }

        @Override
        protected void onPostExecute(Object content) {
            handleResult((ContentItem) content);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the background lookup starts.
            showProgress();
        }
    }
}
