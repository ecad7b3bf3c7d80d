/*
 * Shows a member's schedule page: a header carousel of three swipeable pages with dot indicators,
 * above an expandable list of four groups that each have one detail child. Member records are read
 * from MemberInfoDao into userInfo, driverInfo and phoneNumbers through work posted to handler. A
 * broadcast carrying downloaded JSON stores that JSON and then reloads those fields. The inner
 * adapter rebuilds each child view from these shared fields. Tapping a child can offer to dial one
 * entry of the semicolon-separated phone list, and group open/close and call taps are reported to
 * WinStatUtils. onCreate must run first because it sets context, infoManager, prefs, the flipper
 * and the list that every other method uses.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db.MemberInfoDao;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model.MemberDetail;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.model.MemberSummary;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_LoginType_Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日程管理界面
 */
public class FV_1000_ScheduleManager extends ResourcePageBase implements View.OnTouchListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    private static final String TAG = FV_1000_ScheduleManager.class
            .getSimpleName();
    private ExpandableListView listView;
    private View rootView;
    /**
     * Index of the highlighted dot inside pointLayout; updatePointIndicator resets the dot at this
     * index and highlights the new one, so this must match the dot that is drawn as current.
     */
    private int currentPoint = 0;// 展示点当前位置
    /**
     * Index of the flipper child believed to be on screen, kept in step by showPage, showNextPage
     * and showPreviousPage; showPage can briefly store an index one past the last page (see
     * showPreviousPage).
     */
    private int currentPage = 0; //当前翻页位置
    private ViewFlipper flipper;
    private LinearLayout pointLayout;
    /**
     * Set to 3 in initPointIndicator, matching the three pages that addFlipperPages adds; the dot
     * and page indexes are the same numbers.
     */
    private int pointCount;// 展示点总数
    private GestureDetector gestureDetector;
    private String[] groupTitles;
    private ScheduleAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Filled from userInfo.getUpdateTime() split on ";": entry 0 is used by group 0, entry 1 by
     * group 3, entry 2 by group 2; it stays null until a non-empty value has been loaded.
     */
    private String[] phoneNumbers;
    private Context context;
    private SharedPreferences prefs;
    private MemberInfoDao infoManager;
    private MemberDetail userInfo;
    /**
     * X position of the first pointer at ACTION_DOWN, compared with the release position in
     * onTouch to decide the swipe direction.
     */
    private float touchDownX = 0.0f;
    private MemberSummary driverInfo;
    /**
     * QR bitmap built by createQrCodeView; when the stored user id is empty no new bitmap is made
     * and any earlier one is shown instead.
     */
    private Bitmap qrBitmap;
    /**
     * Holds the page only through a WeakReference, so queued messages do not keep it reachable; a
     * message that arrives after the page is collected does nothing.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<FV_1000_ScheduleManager> reference;

        public WeakHandler (FV_1000_ScheduleManager obj) {
            reference = new WeakReference<FV_1000_ScheduleManager >(obj);
        }

        /**
         * Only a sent Message reaches this method; Runnables passed to post run themselves, as
         * Handler dispatches a message callback instead of calling handleMessage.
         */
        @Override
        public void handleMessage(Message msg) {
            FV_1000_ScheduleManager obj = reference.get();
            if (obj != null) {
                obj.adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Shared queue for loading and saving member data; work posted here runs after the current
     * call returns, in the order it was posted.
     */
    private Handler handler = new WeakHandler(this);


    /**
     * Reacts only to "downloadUserInfoFinish", reading the "phone" and "userinfo_json" extras; any
     * other action is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String phone = intent.getStringExtra("phone");
            final String userInfoJson = intent
                    .getStringExtra("userinfo_json");

            if ("downloadUserInfoFinish".equals(action)) {
                // Saving and reloading run in one posted task so the store is written before it is
                // read back; loadUserInfo posts again, so the fields change one queue turn later.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        saveUserInfo(userInfoJson, phone);
                        loadUserInfo();
                    }
                });
            }
        }
    };


    /**
     * 初始化展开列表
     */
    private void initExpandableList() {
        // Child views read userInfo, driverInfo and phoneNumbers each time they are built, so
        // values loaded after this point appear the next time a child is drawn.
        adapter = new ScheduleAdapter();
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);// 去掉隐藏的小箭头

        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // Posted rather than run inline, so the fields are still unset when this method returns;
        // onCreate builds the list before the load has run.
        handler.post(new Runnable() {

            @Override
            public void run() {
                userInfo = infoManager.getJourney(context);
                driverInfo = infoManager.getActivity(context);
                // phoneNumbers is replaced only for a non-empty value, so an empty one keeps the
                // previous array; for example "111;222;333" gives three entries, indexes 0 to 2.
                if (!TextUtils.isEmpty(userInfo.getUpdateTime())) {
                    phoneNumbers = userInfo.getUpdateTime().split(";");
                }
            }
        });
    }

    /**
     * 注册一个有用户数据过来的 Broadcast</br> 下载完成后 加载数据并更新界面
     */
    private void registerUserInfoReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("downloadUserInfoFinish");
        context.registerReceiver(receiver, iFilter);
    }

    /**
     * An empty or null text leaves both the view's visibility and its current text unchanged, so
     * callers that need a row hidden must hide it themselves.
     */
    private void setTextIfNotEmpty(TextView v, String text) {
        if (!TextUtils.isEmpty(text)) {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        }
    }

    /**
     * 保存用户信息
     *
     * @param json
     */
    private void saveUserInfo(String json, String phone) {
        // The second argument to storeMemberData is true when no stored user has this mobile
        // number and false when one does.
        try {
            JSONObject obj = new JSONObject(json);

            if (!infoManager.hasUserWithMobile(phone)) {
                infoManager.storeMemberData(obj, true);
            } else {
                infoManager.storeMemberData(obj, false);
            }

            // departureTime is written to preferences only when both "schedule" and its
            // "departureTime" key exist; otherwise the older preference value is kept and
            // bindFlightInfo keeps reading it.
            if (obj.has("schedule")) {
                JSONObject scheduleJson = obj.getJSONObject("schedule");
                if (scheduleJson.has("departureTime")) {
                    String departureTime = scheduleJson
                            .getString("departureTime");
                    PreferenceStore.putString(hostActivity, "departureTime",
                            departureTime);
                }
            }

        } catch (JSONException e) {
            // Any JSON error stops the method here, but a storeMemberData call that already
            // finished is not undone.
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    /**
     * 下滑页面
     */
    private void showNextPage(ResourceDownloaderBaseActivity activity) {
        // 设置切换View的动画
        flipper.setInAnimation(AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_out));

        // With three pages, currentPage 2 wraps to page 0 through showPage, which also moves the
        // dot; at 0 or 1 the flipper moves forward one page and the counter follows it.
        if (currentPage == flipper.getChildCount() - 1) {
            showPage(0);
        } else if (currentPage < flipper.getChildCount()-1) {
            flipper.showNext();
            currentPage++;
        }

    }

    /**
     * 全部隐藏
     *
     * @param views
     */
    private void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * 上滑页面
     */
    private void showPreviousPage(ResourceDownloaderBaseActivity activity) {
        // 设置切换View的动画
        flipper.setInAnimation(AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_out));

        // These are two separate checks, not an if/else. With three pages at currentPage 0,
        // showPage(3) lets ViewAnimator wrap index 3 to child 0, finds no dot 3 so the dots stay
        // unchanged, and sets currentPage to 3. The second check then calls showPrevious, which
        // wraps to child 2, and decrements to 2. The result is a wrap to the last page, and
        // onTouch then moves the dot.
        if (currentPage == 0) {
            showPage(flipper.getChildCount());
        }
        if (currentPage > 0) {
            flipper.showPrevious();
            currentPage--;
        }

    }

    /**
     * 拨打电话
     *
     * @param phone
     *            电话号码
     */
    private void callPhone(final String phone) {
        // An empty or null number shows no dialog. Otherwise the title is the customer-service
        // text followed by the number, Cancel just dismisses, and OK builds an ACTION_CALL intent
        // for "tel:" plus the number and hands it to NaviEngine.
        if (!TextUtils.isEmpty(phone)) {
            String title = hostActivity
                    .getString(R.string.contact_customer_service) + phone;
            AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
            alert.setTitle(title);
            alert.setNegativeButton(hostActivity.getString(R.string.cancel),
                    null);
            alert.setPositiveButton(hostActivity.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 电话-- 确定拨打电话
                            Intent intent = new Intent(
                                    Intent.ACTION_CALL, Uri.parse("tel:"
                                    + phone));
                            NaviEngine.doJumpForward(hostActivity, intent);
                        }
                    });
            alert.create().show();
        }

    }

    /**
     * Removes every character that is not an ASCII digit; for example "Tel: 400-123 45" becomes
     * "40012345", and a string with no digits becomes empty.
     */
    private String stripNonDigits(String sourcePhoneNum) {
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(sourcePhoneNum);
        sourcePhoneNum = m.replaceAll("");
        return sourcePhoneNum.trim();
    }

    /**
     * Returns null for an empty input or for text that does not match "yyyy-MM-dd HH:mm:ss"; the
     * parse error is only logged, and callers must check for null.
     */
    @SuppressLint("SimpleDateFormat")
    private Date parseDateTime(String dateTime) {

        if (!TextUtils.isEmpty(dateTime)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return format.parse(dateTime);
            } catch (ParseException e) {
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            }
        }

        return null;
    }

    /**
     * 如果Minute只有一位，则前面补零
     *
     * @param minute
     * @return
     */
    private String padZero(String minute) {
        // Pads only a one-character value; for example "5" becomes "05", while "12" and an empty
        // string come back unchanged.
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        return minute;
    }

    /**
     * The QR code encodes the "audia_userid" value from the "user_information" preferences; with
     * no id, an empty ImageView is returned unless an earlier bitmap exists.
     */
    public View createQrCodeView() {
        ImageView iv = new ImageView(context);
        int mQRCodeWidth;
        String userId = prefs.getString("audia_userid", "");
        if (!TextUtils.isEmpty(userId)) {
                // 二维码大小为屏幕的 2/3
                mQRCodeWidth = getScreenWidth() / 3 * 2;
                // The width is divided before it is multiplied, so a 1000-pixel screen gives 333 *
                // 2 = 666 pixels and a 1080-pixel screen gives 720.
                qrBitmap = WinScannerHelper.createQrCodeBitmap(userId,
                        mQRCodeWidth);
        }

        if (qrBitmap != null) {
                iv.setImageBitmap(qrBitmap);
        }
        return iv;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // context, inflater, infoManager and prefs are set first because loadUserInfo,
        // createQrCodeView and the adapter all read them.
        context = activity;
        inflater = LayoutInflater.from(context);
        infoManager = new MemberInfoDao(context);
        prefs = context.getSharedPreferences("user_information",
                Context.MODE_PRIVATE);

        /***************************** 初始化视图数据 *******************************/
        rootView = inflater.inflate(
                R.layout.wincrm_wgt_mmbr_schedule_manager, null);
        // Matches the exit event sent from onPause.
        startStatPageWithExtra("FC_2202_PERSONAL_VIEW_ENTER", null, null);
        // The order of these four titles fixes group positions 0 to 3, which onChildClick,
        // onGroupClick and getChildView use to pick behaviour.
        groupTitles = new String[]{context.getString(R.string.plane_infomation),
                context.getString(R.string.my_activion),
                context.getString(R.string.my_hotel),
                context.getString(R.string.send_informatioin)};
        // titleBar is inherited and is configured later in updateTitleBar.
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

        loadUserInfo();

        // 获取expandableListView
        listView = (ExpandableListView) rootView
                .findViewById(R.id.expandable_lv);
        View listHeader = inflater.inflate(
                R.layout.component_wgt_cmmn_homepage_flipperview_layout, null);

        // 获取 翻页布局
        pointLayout = (LinearLayout) listHeader
                .findViewById(R.id.gallery_point_linear);
        flipper = (ViewFlipper) listHeader.findViewById(R.id.vp);
        // 滑动事件
        gestureDetector = new GestureDetector(activity, gestureListener);
        // Every touch on the flipper goes to onTouch, which handles swipes and then forwards the
        // event to gestureDetector.
        flipper.setOnTouchListener(this);

        // Pages must exist before initPointIndicator, because its showPage(0) call sets the
        // flipper's displayed child.
        addFlipperPages();

        initPointIndicator();
        // The carousel header is added before the adapter is set, an order ListView requires on
        // older platform levels.
        listView.addHeaderView(listHeader);
        initExpandableList();
    }


    /**
     * The right button becomes a logout action and the back button is hidden. Confirming clears
     * "usernumber" and "isreload" in PreferenceStore, then opens the login screen and finishes the
     * host activity.
     */
    @Override
    protected void updateTitleBar(PageLayout pageLayout) {
        super.updateTitleBar(pageLayout);

        titleBar.setRightBackground(R.drawable.wincrm_ic_mmbr_logoff);
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setBackBtnVisiable(View.GONE);

        titleBar.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
                options.message = context
                        .getString(R.string.logout_confirm);

                options.positiveAction = new Runnable() {

                    @Override
                    public void run() {
                        // 注销 -- 跳转到登录界面
                        // 清除之前的记录
                        PreferenceStore.putString(context,
                                "usernumber", "");
                        PreferenceStore.putBoolean(context,
                                "isreload", false);
                        Intent intent = new Intent(context,
                                FC_2132_LoginType_Activity.class);
                        NaviEngine.doJumpForwardFinish(
                                (Activity) context, intent);
                    }
                };

                DialogFactory.createMessageDialog(context,
                        options);

            }
        });
    }

    @Override
    public void onLoadFinished() {
    }


    /**
     * 更新翻页展示点指示器
     *
     * @param index
     */
    public void updatePointIndicator(int index) {

        // If either index has no dot, for example index 3 with three dots, nothing changes and
        // currentPoint stays. When index equals currentPoint, the same dot is reset and then
        // highlighted, so it ends up highlighted.
        ImageView oldPoint = (ImageView) pointLayout.getChildAt(currentPoint);
        ImageView newPoint = (ImageView) pointLayout.getChildAt(index);
        if (oldPoint != null && newPoint != null) {
            oldPoint.setBackgroundResource(R.drawable.wincrm_ic_cont_feature_point);
            newPoint.setBackgroundResource(R.drawable.wincrm_ic_cont_feature_point_cur);
            currentPoint = index;
        }

    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * 展示指定页面
     *
     * @param position
     */
    public void showPage(int position) {
        // ViewAnimator wraps an out-of-range child index to 0 (or to the last child for
        // negatives), but currentPage stores the raw position given.
        flipper.setDisplayedChild(position);
        updatePointIndicator(position);
        currentPage = position;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerUserInfoReceiver in onStop; the stat event pairs with the enter event
        // sent in onCreate.
        context.unregisterReceiver(receiver);
        startStatPageWithExtra("FC_2202_PERSONAL_VIEW_EXIT",
                null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        registerUserInfoReceiver();
    }

    @Override
    protected void onViewReady() {
        dismissLoading();
        System.out.println(pageItem.toString());
    }

    /**
     * Every callback returns false and changes nothing, so swipes are detected only by the raw x
     * difference in onTouch; this listener just logs single taps.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logger.debugObjects(new Object[]{TAG, "onSingleTapUp happened"});
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

    /**
     * Only child 0 of groups 0, 2 and 3 can dial, using phone entries 0, 2 and 1 after stripping
     * non-digits; group 1 never dials. Each call path first records a stat event. Returning false
     * leaves the click unconsumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // 接机信息
        if (groupPosition == 0 && childPosition == 0) {
            if (phoneNumbers != null && !TextUtils.isEmpty(phoneNumbers[0])) {
                WinStatUtils.addEvent(
                        context,
                        "FC_2202_AirportPickUpInfo_CALL",
                        hostActivity.getString(R.string.FC_2202_AIRPORTOFFINFO_CALL));
                callPhone(stripNonDigits(phoneNumbers[0]));
            }
        }

        // 我的酒店信息
        if (groupPosition == 2 && childPosition == 0) {
            if (phoneNumbers != null && phoneNumbers.length > 2 && !TextUtils.isEmpty(phoneNumbers[2])) {
                WinStatUtils.addEvent(
                        context,
                        "FC_2202_HOTELINFO_CALL",
                        hostActivity.getString(R.string.FC_2202_HOTELINFO_CALL));
                callPhone(stripNonDigits(phoneNumbers[2]));
            }
        }

        // 回机信息
        if (groupPosition == 3 && childPosition == 0) {
            if (phoneNumbers != null && phoneNumbers.length > 1 && !TextUtils.isEmpty(phoneNumbers[1])) {
                WinStatUtils.addEvent(
                        context,
                        "FC_2202_AIRPORTOFFINFO_CALL",
                        hostActivity.getString(R.string.FC_2202_AIRPORTOFFINFO_CALL));
                callPhone(stripNonDigits(phoneNumbers[1]));
            }

        }

        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {

        // The state is read before the list toggles the group, because returning false lets the
        // default expand/collapse run after this method. So an expanded group logs a close event
        // and a collapsed one logs an open event, exactly one per click for groups 0 to 3.
        listView.setSelectedGroup(groupPosition);
        // 关闭
        if (listView.isGroupExpanded(groupPosition)) {
            switch (groupPosition) {
                case 0:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202AIRPORTPICKUPINFO_CLOSE",
                            hostActivity
                                    .getString(R.string.FC_2202AIRPORTPICKUPINFO_CLOSE));
                    break;
                case 1:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_AIRPORTOFFINFO_CLOSE",
                            hostActivity
                                    .getString(R.string.FC_2202_AIRPORTOFFINFO_CLOSE));
                    break;
                case 2:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_HOTELINFO_CLOSE",
                            hostActivity
                                    .getString(R.string.FC_2202_HOTELINFO_CLOSE));
                    break;
                case 3:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_ACTIVITY_CLOSE",
                            hostActivity
                                    .getString(R.string.FC_2202_ACTIVITY_CLOSE));

                    break;
                default:
                    break;
            }
        }

        // 打开
        if (!listView.isGroupExpanded(groupPosition)) {
            switch (groupPosition) {
                case 0:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_AIRPORTPICKUPINFO_OPEN",
                            hostActivity
                                    .getString(R.string.FC_2202_AIRPORTPICKUPINFO_OPEN));
                    break;
                case 1:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_AIRPORTOFFINFO_OPEN",
                            hostActivity
                                    .getString(R.string.FC_2202_AIRPORTOFFINFO_OPEN));
                    break;
                case 2:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_HOTELINFO_OPEN",
                            hostActivity
                                    .getString(R.string.FC_2202_HOTELINFO_OPEN));
                    break;
                case 3:
                    WinStatUtils.addEvent(
                            context,
                            "FC_2202_ACTIVITY_OPEN",
                            hostActivity
                                    .getString(R.string.FC_2202_ACTIVITY_OPEN));
                    break;
                default:
                    break;
            }
        }

        return false;
    }


    /**
     * A move of more than 5 pixels right shows the previous page and more than 5 left shows the
     * next one. For example, down at 100 and up at 40 gives -60 and moves forward. Smaller moves
     * change no page, but the dots are still synced to currentPage.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float tempX = event.getX(0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = tempX;// 记录点击位置
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                ResourceDownloaderBaseActivity activity = hostActivity;
                if (activity != null) {
                    // 向前
                    if (tempX - touchDownX > 5) {
                        showPreviousPage(activity);
                    }
                    // 向后 滑动
                    else if (tempX - touchDownX < -5) {
                        showNextPage(activity);
                    }
                    updatePointIndicator(currentPage);
                }
                break;
        }
        gestureDetector.onTouchEvent(event);
        // Returning true consumes the whole gesture, so the flipper keeps receiving the move and
        // up events that this method needs.
        return true;
    }

    /**
     * Every group has exactly one child, built fresh on each request. findViews stores that
     * child's views in the adapter fields, and a bind method then fills them. The fields therefore
     * always point at the most recently built child, which is also where onImageLoaded puts a
     * loaded image.
     */
    public class ScheduleAdapter extends BaseExpandableListAdapter implements
            ImageLoader.LoadListener {
        private ImageLoader imageLoader = new ImageLoader(context);
        private String url;
        private GroupHolder groupHolder;
        private TextView titleView;
        private TextView detailView;
        private TextView labelView1;
        private TextView valueView1;
        private TextView labelView2;
        private TextView valueView2;
        private TextView labelView3;
        private TextView valueView3;
        private TextView contentView;
        private TextView contactView;
        private TextView contactLabel;
        private ImageView qrImageView;
        private Bitmap myqrBitmap;
        private LinearLayout warningLayout;
        private TextView warningView;

        public ScheduleAdapter() {
            imageLoader.setListener(this);
        }

        /**
         * Turns ";" separators into line breaks; for example "a;b;c" becomes three lines. Because
         * String.split drops trailing empty parts, "a;b;" gives only two lines, and an empty input
         * gives "".
         */
        private String joinLines(String infos) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(infos)) {
                String[] infoArray = infos.split(";");
                for (int i = 0; i < infoArray.length; i++) {
                    if (i != infoArray.length - 1) {
                        builder.append(infoArray[i] + "\n");
                    } else {
                        builder.append(infoArray[i]);
                    }

                }
            }

            return builder.toString();
        }

        /**
         * Fills the hotel child: address as the detail, city in row 1, createTime and remark in
         * rows 2 and 3 (each row hidden when its value is empty), and phone entry 2 as the
         * contact. A cached QR bitmap is reused. Otherwise the image at userInfo.getEmail() is
         * requested at screen width. With no URL, only the warning text is shown.
         */
        private void bindHotelInfo() {
            setTextIfNotEmpty(titleView,
                    context.getString(R.string.hotel_name));
            setTextIfNotEmpty(labelView1, context.getString(R.string.address));
            setTextIfNotEmpty(contactLabel, hostActivity.getString(R.string.audia_contacts));
            qrImageView.setVisibility(View.VISIBLE);// 二维码
            warningLayout.setVisibility(View.GONE);// 警告框
            if (userInfo != null) {
                setTextIfNotEmpty(detailView, userInfo.getAddress());
                setTextIfNotEmpty(valueView1, userInfo.getCity());
                String createTime = userInfo.getCreateTime();
                if (!TextUtils.isEmpty(createTime)) {
                    setTextIfNotEmpty(valueView2, joinLines(createTime));
                } else {
                    hideViews(labelView2, valueView2);
                }
                String remark = userInfo.getRemark();
                if (!TextUtils.isEmpty(remark)) {
                    setTextIfNotEmpty(valueView3, joinLines(remark));
                } else {
                    hideViews(labelView3, valueView3);
                }

                // 联系电话
                if (phoneNumbers != null && phoneNumbers.length > 2
                        && !TextUtils.isEmpty(phoneNumbers[2])) {
                    setTextIfNotEmpty(contactView, phoneNumbers[2]);
                }

                // 二维码
                if (myqrBitmap != null) {
                    qrImageView.setImageBitmap(myqrBitmap);
                } else {
                    url = userInfo.getEmail();
                    if (!TextUtils.isEmpty(url) && myqrBitmap == null) {
                        ArrayList<String> urls = new ArrayList<String>();
                        urls.add(url);
                        ImageSize size = new ImageSize(
                                context.getResources().getDisplayMetrics().widthPixels, 0);
                        // The load finishes asynchronously through onImageLoaded, which fills
                        // whichever child view is current at that moment and caches the bitmap for
                        // later binds.
                        imageLoader.loadImages(urls, size, null);

                    } else {
                        warningLayout.setVisibility(View.VISIBLE);// 警告框
                        qrImageView.setVisibility(View.GONE);
                        hideViews(titleView, detailView, labelView1,
                                valueView1, labelView2, valueView2, labelView3,
                                valueView3, contactLabel, contactView);
                        setTextIfNotEmpty(warningView,
                                context.getString(R.string.have_no_hotel_information));
                    }

                }

            }
        }

        /**
         * Must run before any bind method, because those methods write only to the fields set
         * here.
         */
        private void findViews(View parent) {
            titleView = (TextView) parent.findViewById(R.id.tv11);
            detailView = (TextView) parent.findViewById(R.id.tv12);

            labelView1 = (TextView) parent.findViewById(R.id.tv21);
            valueView1 = (TextView) parent.findViewById(R.id.tv22);

            labelView2 = (TextView) parent.findViewById(R.id.tv31);
            valueView2 = (TextView) parent.findViewById(R.id.tv32);

            labelView3 = (TextView) parent.findViewById(R.id.tv41);
            valueView3 = (TextView) parent.findViewById(R.id.tv42);

            contactLabel = (TextView) parent.findViewById(R.id.tv51);
            contactView = (TextView) parent.findViewById(R.id.tv52);

            // 隐藏域
            warningView = (TextView) parent.findViewById(R.id.tv6);
            qrImageView = (ImageView) parent.findViewById(R.id.iv_my_hotel);// 二维码
            warningLayout = (LinearLayout) parent.findViewById(R.id.lay_warn);// 警告框

        }

        /**
         * The detail shows driverInfo.getCardNumber() and every row is hidden. The warning text
         * comes from a template where "%1$s" becomes the hour:minute of userInfo.getProvince() and
         * "%2$s" becomes userInfo.getZipCode(); for example a parsed time of 9:05 gives "9:05",
         * with the hour unpadded and the minute padded. If either value is missing, the layout's
         * default warning text stays.
         */
        private void bindDriverInfo() {
            if (driverInfo != null) {
                setTextIfNotEmpty(titleView,
                        context.getString(R.string.your_driver_group));
                setTextIfNotEmpty(detailView, driverInfo.getCardNumber());
                qrImageView.setVisibility(View.VISIBLE);// 二维码
                hideViews(labelView1, valueView1, labelView2, valueView2,
                        labelView3, valueView3, contactLabel, contactView);

                String personInfo = context
                        .getString(R.string.audia_warining_action);
                String journeyPerson = userInfo.getProvince();
                String contactPerson = userInfo.getZipCode();
                Date date = parseDateTime(journeyPerson);
                if (!TextUtils.isEmpty(contactPerson) && date != null) {
                    // 替换时间和名字
                    String result = personInfo.replace("%1$s", date.getHours()
                            + ":" + padZero("" + date.getMinutes())).replace(
                            "%2$s", contactPerson);
                    warningView.setText(result);
                }

            }
        }

        /**
         * contactLabel is hidden and then shown again by setTextIfNotEmpty whenever the resource
         * text is non-empty, while contactView stays hidden unless phone entry 1 exists.
         */
        private void bindFlightInfo() {
            hideViews(labelView1, valueView1, contactLabel, contactView);
            setTextIfNotEmpty(titleView, context.getString(R.string.date));
            labelView2.setText(context.getString(R.string.flight_number));
            labelView3.setText(context.getString(R.string.fly_away_landing_time));
            setTextIfNotEmpty(contactLabel,
                    context.getString(R.string.audia_contacts));
            if (userInfo != null) {
                // 出发时间 -- 存在偏好里面
                String date = PreferenceStore
                        .getString(context, "departureTime");
                // Only the part before the first space is shown, so a "yyyy-MM-dd HH:mm:ss" value
                // shows just its date part.
                if (!TextUtils.isEmpty(date)) {
                    String[] dateArray = date.split(" ");
                    setTextIfNotEmpty(detailView, dateArray[0]);
                }

                // 航班号
                if (!TextUtils.isEmpty(userInfo.getPoints())) {
                    // The parts of getPoints() map by position: 0 is the flight number, 1 is the
                    // time, and 2 is the warning text; a missing part passes null, which leaves
                    // its view untouched.
                    String[] points = userInfo.getPoints().split(";");
                    setTextIfNotEmpty(valueView2, points[0]);
                    setTextIfNotEmpty(valueView3, points.length > 1 ? points[1] : null);
                    setTextIfNotEmpty(warningView, points.length > 2 ? points[2] : null);
                }
                // 联系电话
                if (phoneNumbers != null && phoneNumbers.length > 1
                        && !TextUtils.isEmpty(phoneNumbers[1])) {
                    setTextIfNotEmpty(contactView, phoneNumbers[1]);
                }

            }
        }

        @SuppressLint("SimpleDateFormat")
        private void bindAirportInfo() {
            // Set up like bindFlightInfo, but the date comes from getBirthday(), the flight parts
            // from getJoinDate(), the contact name from getCardLevel(), and the phone from entry
            // 0.
            hideViews(labelView1, valueView1, contactLabel, contactView);
            setTextIfNotEmpty(titleView, context.getString(R.string.date));
            labelView2.setText(context.getString(R.string.flight_number));
            labelView3.setText(context.getString(R.string.fly_away_landing_time));
            setTextIfNotEmpty(contactLabel,
                    context.getString(R.string.audia_contacts));
            if (userInfo != null) {

                // 接机时间
                String date = userInfo.getBirthday();
                // The date shown is the text before the first space; a value without a space is
                // shown whole.
                String dateTime[] = date.split(" ");
                if (!TextUtils.isEmpty(dateTime[0])) {
                    setTextIfNotEmpty(detailView, dateTime[0]);
                }

                // 航班号
                if (!TextUtils.isEmpty(userInfo.getJoinDate())) {
                    String[] dateArray = userInfo.getJoinDate().split(";");
                    if (dateArray != null) {
                        setTextIfNotEmpty(valueView2, dateArray[0]);
                        setTextIfNotEmpty(valueView3, dateArray.length > 1 ? dateArray[1] : null);

                    }

                }
                String personInfo = context
                        .getString(R.string.audia_warining_pane);
                String contactPerson = userInfo.getCardLevel();
                // "%1$s" in the template is replaced by the contact name; with no name, the
                // warning view keeps its layout text.
                if (!TextUtils.isEmpty(personInfo)
                        && !TextUtils.isEmpty(contactPerson)) {
                    // 替换名字
                    personInfo = personInfo
                            .replace("%1$s", contactPerson);
                    warningView.setText(personInfo);
                }

                // 联系电话
                if (phoneNumbers != null
                        && !TextUtils.isEmpty(phoneNumbers[0])) {
                    setTextIfNotEmpty(contactView, phoneNumbers[0]);
                }

            }
        }
        @Override
        public void onStateChanged(int state) {
        }

        /**
         * A result counts only when ApkInfoUtils.toKey gives the same key for both URLs and the
         * bitmap is non-null. Caching it in myqrBitmap lets later hotel binds skip the download.
         */
        @Override
        public void onImageLoaded(int position, String url, Bitmap bitmap) {
            if (ApkInfoUtils.toKey(url).equals(
                    ApkInfoUtils.toKey(this.url))
                    && bitmap != null) {
                qrImageView.setImageBitmap(bitmap);
                myqrBitmap = bitmap;
            }
        }

        @Override
        public Object getChild(int arg0, int arg1) {
            return "";
        }

        @Override
        public long getChildId(int groupPosition, int arg1) {
            return groupPosition;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View getChildView(int groupPosition, int arg1, boolean arg2,
                                 View convertView, ViewGroup arg4) {
            // convertView is ignored, so each call inflates a new child and the adapter's view
            // fields are moved to it.
            View view = inflater.inflate(
                    R.layout.wincrm_item_mmbr_child_layout, null);
            findViews(view);

            if (groupPosition == 0) {// 接机信息
                bindAirportInfo();
            }
            if (groupPosition == 1) {// 你的车手信息
                bindDriverInfo();
            }
            if (groupPosition == 2) {// 你的酒店信息
                bindHotelInfo();
            }
            if (groupPosition == 3) {// 回机信息
                bindFlightInfo();

            }
            return view;

        }

        @Override
        public int getChildrenCount(int arg0) {
            // One child per group; onChildClick acts only when childPosition is 0.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return groupTitles.length;
        }

        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }

        /**
         * An existing view is reused only if it contains a view with id time_textview. A reused
         * view keeps the title and arrow it was built with, and only a newly inflated view gets
         * them set from groupPosition and isExpanded.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            groupHolder = null;
            if (convertView == null
                    || convertView.findViewById(R.id.time_textview) == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(
                        R.layout.wincrm_item_mmbr_group_layout, null);
                groupHolder.titleView = (TextView) convertView.findViewById(R.id.textView);
                groupHolder.titleView.setText(groupTitles[groupPosition].toString());
                groupHolder.iconView = (ImageView) convertView.findViewById(R.id.image);
                if (isExpanded) {
                    groupHolder.iconView.setImageResource(R.drawable.wincrm_ic_mmbr_arrow_up);
                } else {
                    groupHolder.iconView.setImageResource(R.drawable.wincrm_ic_mmbr_arrow_down);
                }
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            return convertView;
        }

        class GroupHolder {
            public TextView titleView;
            public ImageView iconView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the group positions, which stay fixed because groupTitles never changes
            // after onCreate.
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    }


    /**
     * Page index that initPointIndicator shows and highlights first.
     */
    public int getStartPage() {
        return 0;
    }

    /**
     * The order of the pages is their index: 0 is the QR view, and 1 and 2 are bundled images. It
     * must match the three dots made by initPointIndicator.
     */
    public void addFlipperPages() {
        flipper.addView(createQrCodeView());

        Bitmap bt2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.wincrm_img_mmbr_a3_steward_scroll2);
        ImageView iv2 = new ImageView(context);
        iv2.setImageBitmap(bt2);
        flipper.addView(iv2);

        Bitmap bt3 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.wincrm_img_mmbr_a3_steward_scroll3);
        ImageView iv3 = new ImageView(context);
        iv3.setImageBitmap(bt3);
        flipper.addView(iv3);
    }

    /**
     * The count is fixed at 3, so the branch that hides the dots never runs. The loop adds three
     * plain dots, and showPage(0) then shows page 0 and highlights dot 0, since currentPoint
     * starts at 0.
     */
    public void initPointIndicator() {

        pointCount = 3;

        if (pointCount == 1) {
            pointLayout.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < pointCount; i++) {
                ImageView point = new ImageView(context);
                point.setBackgroundResource(R.drawable.wincrm_ic_cont_feature_point);
                pointLayout.addView(point);
            }
            showPage(getStartPage());
        }

    }

}
