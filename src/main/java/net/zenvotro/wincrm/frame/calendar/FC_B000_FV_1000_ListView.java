/*
 * Hosts two child activities, a daily view and a tree view, inside one page through a
 * LocalActivityManager, and forwards resume, pause and destroy to it. A sliding indicator decides
 * which one shows. Touches on the two tab views go to a GestureDetector: drags move the indicator
 * through moveSlide, and a tap or a finger lift starts a SlideTask that steps it to one end.
 * Reaching margin 0 switches to the daily tab, and reaching getMaxSlideMargin() switches to the
 * tree tab. Each child activity is started the first time its tab is shown.
 */
package net.zenvotro.wincrm.frame.calendar;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.activities.GrowthDailyActivity;
import net.zenvotro.wincrm.frame.calendar.activities.GrowthTreeActivity;
import net.zenvotro.wincrm.frame.calendar.activities.NewGrowthDailyActivity;

public class FC_B000_FV_1000_ListView extends ResourcePageBase implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    private static final String TAG = FC_B000_FV_1000_ListView.class.getSimpleName();

    private ViewGroup leftContainer;
    private ViewGroup rightContainer;
    private View fvCalendarMain;
    private View growthDailyTab;
    private View growthTreeTab;
    private View slidingView;
    private LocalActivityManager localActivityManager;
    private ViewGroup.LayoutParams layoutParams;
    private GestureDetector gestureDetector;
    private View rootView4;
    /**
     * Shared by the gesture callbacks, onTouch and SlideTask. moveSlide only moves the indicator
     * while this is true, and clears it when an end is reached.
     */
    private boolean scrolling = false;
    /**
     * Sum of the GestureDetector distanceX values since onDown. It is positive when the finger
     * moves left, and that sign also moves the indicator left in moveSlide.
     */
    private int scrollDistance;

    /**
     * The way moveSlide last moved the indicator; onTouch reads it to decide how to snap.
     */
    private int direction = 0;
    private static final int DIRE_LEFT = 0;
    private static final int DIRE_RIGHT = 1;



    /**
     * Takes a signed step and a distance. It publishes ceil(distance / |step|) steps with 1 ms
     * sleeps between them, and each step is applied on the UI thread through moveSlide. A distance
     * of 203 with step -5 gives 40 remainder 3, so 41 steps. A zero step would divide by zero, so
     * callers pass 5 or -5.
     */
    private class SlideTask extends AsyncTask<Integer, Integer, Void> {

        protected Void slideAnimation(Integer... arr) {
            // Set on the worker thread so that moveSlide accepts the published steps.
            scrolling = true;
            int x = Math.abs(arr[0]);
            int v;
            if (arr[1] % x == 0) {
                v = arr[1] / Math.abs(arr[0]);
            } else {
                v = arr[1] / x + 1;
            }
            for (int i = 0; i < v; i++) {
                try {
                    publishProgress(arr[0]);
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    break;
                }
            }
            return null;
        }

        protected void applyProgress(Integer... values) {
            moveSlide(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            return slideAnimation(integers);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            applyProgress(values);
        }
    }

    /**
     * A positive x moves the indicator left toward margin 0 (tab 0). A negative x moves it right
     * toward getMaxSlideMargin() (tab 1). The margin is clamped at each end, and movement stops there, so
     * leftover animation steps do nothing.
     */
    private synchronized void moveSlide(int x) {
        if (scrolling) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) slidingView.getLayoutParams();
            if (x > 0) {
                direction = DIRE_LEFT;
                // For example, a margin of 3 and a step of 5 lands at 0 and shows the daily tab,
                // instead of going to -2.
                if (lp.leftMargin - x <= 0) {
                    lp.leftMargin = 0;
                    slidingView.setLayoutParams(lp);
                    scrolling = false;
                    switchTab(0);
                } else {
                    lp.leftMargin = lp.leftMargin - x;
                    slidingView.setLayoutParams(lp);
                }
            } else {
                direction = DIRE_RIGHT;
                // Subtracting a negative step grows the margin. At 195 with a maximum of 200 and x
                // = -10, the result 205 is clamped to 200 and the tree tab is shown.
                if (lp.leftMargin - x >= getMaxSlideMargin()) {
                    lp.leftMargin = getMaxSlideMargin();
                    slidingView.setLayoutParams(lp);
                    scrolling = false;
                    switchTab(1);
                } else {
                    lp.leftMargin = lp.leftMargin - x;
                    slidingView.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * The indicator's range of travel inside its container. A measured width of 400, an indicator
     * of 180 and padding of 10 on each side give 200. Both widths are 0 before layout, so the
     * value is only meaningful once the views have been measured.
     */
    private int getMaxSlideMargin() {
        return fvCalendarMain.getMeasuredWidth() - slidingView.getWidth() - fvCalendarMain.getPaddingLeft() - fvCalendarMain.getPaddingRight();
    }

    /**
     * A tab's child activity is started and attached only while its container is still empty,
     * under the ids "growth_daily" and "growth_tree"; later calls only swap visibility and the
     * selected state. Values other than 0 and 1 do nothing.
     */
    private void switchTab(int i) {
        switch (i) {
            case 0:
                if (leftContainer.getChildCount() == 0) {
                    leftContainer.addView(localActivityManager.startActivity("growth_daily", new Intent(hostActivity, GrowthDailyActivity.class)).getDecorView(), layoutParams);
                }
                leftContainer.setVisibility(View.VISIBLE);
                rightContainer.setVisibility(View.GONE);
                growthDailyTab.setSelected(true);
                growthTreeTab.setSelected(false);
                break;
            case 1:
                if (rightContainer.getChildCount() == 0) {
                    rightContainer.addView(localActivityManager.startActivity("growth_tree", new Intent(hostActivity, GrowthTreeActivity.class)).getDecorView(), layoutParams);
                }
                leftContainer.setVisibility(View.GONE);
                rightContainer.setVisibility(View.VISIBLE);
                growthTreeTab.setSelected(true);
                growthDailyTab.setSelected(false);
                break;
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        rootView4 = inflater.inflate(R.layout.wincrm_acvt_cldr_main_layout, null);
        titleBar = (TitleBarView) rootView4.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);

        growthDailyTab = rootView4.findViewById(R.id.tab_growth_daily);
        growthDailyTab.setOnClickListener(this);
        growthTreeTab = rootView4.findViewById(R.id.tab_growth_tree);
        growthTreeTab.setOnClickListener(this);

        slidingView = rootView4.findViewById(R.id.fv_calendar_tab);
        fvCalendarMain = rootView4.findViewById(R.id.fv_calendar_tab_main);

        leftContainer = (ViewGroup) rootView4.findViewById(R.id.calendar_vs_1);
        rightContainer = (ViewGroup) rootView4.findViewById(R.id.calendar_vs_2);

        // Single mode, so only one child activity is resumed at a time. dispatchCreate must run
        // before any startActivity; the page has no saved child states to restore (its bundle is
        // the tab's navigation extras).
        localActivityManager = new LocalActivityManager(activity, true);
        localActivityManager.dispatchCreate(null);

        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Shows the daily tab at once, which starts its child activity during onCreate.
        switchTab(0);

        rootView4.findViewById(R.id.fake_lef_btn).setOnClickListener(this);
        rootView4.findViewById(R.id.fake_right_btn).setOnClickListener(this);

        // With long press disabled, the detector keeps reporting onScroll after the finger rests,
        // so a slow drag still moves the indicator.
        gestureDetector = new GestureDetector(activity, this);
        gestureDetector.setIsLongpressEnabled(false);

        // Only these two views feed the detector, and their touch listener returns whatever the
        // detector returns.
        growthTreeTab.setOnTouchListener(this);
        growthDailyTab.setOnTouchListener(this);
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public View getContentView() {
        return rootView4;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy child activities
        localActivityManager.dispatchDestroy(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume child activities
        localActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // pause child activities
        localActivityManager.dispatchPause(true);
    }

    @Override
    protected void onViewReady() {
        reloadImages();
    }

    @Override
    public void onClick(View v) {
        // The tab views also use this listener, but their ids match no case, so tab changes come
        // only from the touch handling.
        switch (v.getId()) {
            case R.id.fake_right_btn:
                WinStatUtils.addEvent(hostActivity, "FC_B105", FeedbackMessages.getMessage("FC_B105"));
                Intent intent = new Intent(hostActivity, NewGrowthDailyActivity.class);
                intent.putExtra("share_log", true);
                intent.putExtra("pfc", fcCode);
                NaviEngine.doJumpForward(hostActivity, intent);
                break;
            case R.id.fake_lef_btn:
                Intent intentV = new Intent();
                intentV.setAction("net.zenvotro.action.ACTION_SHOW_LEFTTAB");
                // Only sends the broadcast; this page changes none of its own state for the left
                // button.
                hostActivity.sendBroadcast(intentV);
                break;
        }
    }

    /**
     * Starts every gesture with no drag recorded, so a tap without movement leaves the snapping
     * branch in onTouch idle.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        scrolling = false;
        scrollDistance = 0;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // moveSlide gets a tenth of the total drag on every callback, so the steps grow as the
        // drag gets longer. After 50 px to the left, each further event moves the indicator 5 px
        // left.
        scrolling = true;
        scrollDistance += distanceX;
        moveSlide(scrollDistance/10);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) slidingView.getLayoutParams();
        // A tap toggles the tabs: at margin 0 a step of -5 carries the indicator right, and
        // anywhere else a step of 5 carries it left. The full range is passed as the distance, and
        // steps left over after an end is reached are ignored because moveSlide has cleared
        // scrolling.
        int direction = lp.leftMargin == 0 ? -5 : 5;
        new SlideTask().execute(direction, getMaxSlideMargin());
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the finger lifts after a drag, a drag under 40 px springs back opposite to the last
        // move, and a longer one finishes in the same direction. For example, with a maximum of
        // 200 and a margin of 170 after a 60 px leftward drag, the task gets step 5 over 170 px
        // and ends at 0 on the daily tab.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (scrolling) {
                int diff, dir;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) slidingView.getLayoutParams();
                if (Math.abs(scrollDistance) < 40) {
                    if (direction == DIRE_LEFT) {
                        diff = getMaxSlideMargin()-lp.leftMargin;
                        dir = -5;
                    } else {
                        diff = lp.leftMargin;
                        dir = 5;
                    }
                } else {
                    if (direction == DIRE_LEFT) {
                        diff = lp.leftMargin;
                        dir = 5;
                    } else {
                        diff = getMaxSlideMargin()-lp.leftMargin;
                        dir = -5;
                    }
                }
                new SlideTask().execute(dir, diff);
            }
        }

        // The lift branch runs before the detector sees the event, and a plain tap never sets
        // scrolling, so taps are left to onSingleTapUp.
        return gestureDetector.onTouchEvent(event);
    }
}
