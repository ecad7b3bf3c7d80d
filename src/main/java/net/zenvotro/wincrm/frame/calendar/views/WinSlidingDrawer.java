/*
 * Slides a panel vertically inside a FrameLayout parent by changing its own topMargin between
 * openTopMargin (most of it shown) and closedTopMargin (only the handle shown). Touches on the
 * handle image go to a GestureDetector. onScroll drags the panel through scrollBy, a tap runs
 * SlideTask to animate it fully open or closed, and a release after a drag animates toward the
 * nearer end. After the first layout pass, the measured height fixes both limits and collapses the
 * panel. state tracks open (1), closed (0) or unknown (-1), and SlidingListener is called when a
 * limit is reached.
 */
package net.zenvotro.wincrm.frame.calendar.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

public class WinSlidingDrawer extends FrameLayout implements
        GestureDetector.OnGestureListener {
    private static final String TAG = WinSlidingDrawer.class.getSimpleName();
    /**
     * 1 when fully open and 0 when fully closed; it is -1 before the first open or close and while
     * a drag is in progress.
     */
    private int state = -1;
    /**
     * Top margin of the main content inside the inflated layout, kept for the two height setters.
     */
    private int initialTopMargin = 0;
    private int handleHeight = 0;
    private int defaultHeight = 0;
    private int visibleHeight = 0;
    /**
     * Top margins of the panel in its parent at the closed and open limits; moving the margin
     * toward openTopMargin raises the panel.
     */
    private int closedTopMargin = 0;
    private int openTopMargin = 0;

    private boolean isDragging = false;

    private GestureDetector mGestureDetector;
    private int drawerHeight;
    private SlidingListener slidingListener;
    private ImageView handleView;
    private LinearLayout mainLayout;
    private int scrollStep = 0;
    /**
     * Fraction of a pixel left over from drag deltas; onDown resets it for each gesture.
     */
    private float scrollOffset;
    private Context context;

    public interface SlidingListener {
        void onDrawerClosed();

        void onDrawerOpened();
    }

    public WinSlidingDrawer(Context context) {
        super(context);
        init();
    }

    public WinSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Positive y raises the panel (smaller topMargin) toward openTopMargin and negative y lowers
     * it toward closedTopMargin, each clamped at its limit. With openTopMargin 150, a margin of
     * 180 and y 60, the new margin 120 is clamped to 150 and the panel counts as open.
     */
    private synchronized void scrollBy(int y) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this
                .getLayoutParams();
        if (y > 0) {
            if (state == 1)
                return;
            int _y = lp.topMargin - y;
            if (_y < openTopMargin) {
                _y = openTopMargin;
            }
            lp.topMargin = _y;
            this.setLayoutParams(lp);

            // Reaching the open limit takes focus so the back key can reach onKeyDown, marks the
            // state as open and swaps the handle icon before notifying the listener.
            if (_y == openTopMargin) {
                this.requestFocus();
                this.requestFocusFromTouch();
                state = 1;
                showCloseIcon();

                if (slidingListener != null) {
                    slidingListener.onDrawerOpened();
                }
            }
        }

        // No state check guards this branch, so every downward step that ends at closedTopMargin
        // repeats onDrawerClosed.
        if (y < 0 && lp.topMargin != 0) {
            int _y = lp.topMargin - y;
            if (_y > closedTopMargin) {
                _y = closedTopMargin;
            }
            lp.topMargin = _y;
            this.setLayoutParams(lp);
            if (_y == closedTopMargin) {
                state = 0;
                showOpenIcon();

                if (slidingListener != null) {
                    slidingListener.onDrawerClosed();
                }
            }
        }
    }

    private void init() {
        // init
        context = this.getContext();
        // Inflates the handle and main content into this view, so the findViewById calls below
        // find them among its children.
        LayoutInflater.from(context).inflate(R.layout.wincrm_wgt_cldr_sliding_drawer_layout, this);

        mGestureDetector = new GestureDetector(this.getContext(), this);
        // With long press off, a finger held still and then moved is still reported through
        // onScroll.
        mGestureDetector.setIsLongpressEnabled(false);

        handleView = (ImageView) findViewById(R.id.sliding_drawer_handler);
        showOpenIcon();
        handleView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // A release after dragging snaps to the nearer end: with openTopMargin 150 and
                // closedTopMargin 850 the midpoint is 500, so a margin of 600 animates closed and
                // 400 animates open.
                if (action == MotionEvent.ACTION_UP) {

                    if (isDragging) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) WinSlidingDrawer.this
                                .getLayoutParams();
                        if(lp.topMargin > openTopMargin + (closedTopMargin - openTopMargin) / 2){
                            // 关闭
                            new SlideTask().execute(-scrollStep);
                        }else{
                            // 展开
                            new SlideTask().execute(scrollStep);
                        }
                    }

                }
                // Every event, including the release, still goes to the gesture detector;
                // returning its result (true from onDown) keeps the handle receiving the rest of
                // the gesture.
                return mGestureDetector.onTouchEvent(event);
            }
        });
        mainLayout = (LinearLayout) findViewById(R.id.sliding_drawer_main);
        // The cast requires the inflated main layout to sit in a RelativeLayout.
        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) mainLayout
                .getLayoutParams();
        if (mlp != null) {
            initialTopMargin = mlp.topMargin;
        }

        scrollStep = ScreenUtils.dpToPx(context, 20);
        handleHeight = ScreenUtils.dpToPx(context, 50);

        // The height is only known after layout, so sizes are computed in the first global layout
        // callback, and the listener removes itself so this runs once.
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        drawerHeight = WinSlidingDrawer.this.getHeight();
                        WinSlidingDrawer.this.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        updateSizes();
                    }
                });
    }

    private void showOpenIcon() {
        this.handleView.setImageResource(R.drawable.wincrm_ic_sliding_open);
    }

    private void showCloseIcon() {
        this.handleView.setImageResource(R.drawable.wincrm_ic_sliding_close);
    }

    private void updateSizes() {
        // 计算出主面板的高度
        defaultHeight = (int) (drawerHeight * 0.85);
        visibleHeight = defaultHeight;

        // 展开高度
        openTopMargin = drawerHeight - visibleHeight;

        // 关闭高度
        closedTopMargin = drawerHeight - handleHeight;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this
                .getLayoutParams();
        // Fresh FrameLayout params are built only when none are set; otherwise the existing params
        // are reused with the new height.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    visibleHeight);
        } else {
            lp.height = visibleHeight;
        }
        lp.topMargin = closedTopMargin;

        this.setLayoutParams(lp);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each gesture starts with no leftover fraction and not dragging, so a plain tap does not
        // trigger the snap on release.
        scrollOffset = 0;
        isDragging = false;

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back键收起抽屉

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (state == 1)) {
            // Back closes the panel at once, without SlideTask, and consumes the key; in any other
            // state the key goes to FrameLayout.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this
                    .getLayoutParams();
            lp.topMargin = closedTopMargin;
            this.setLayoutParams(lp);
            state = 0;
            if (slidingListener != null) {
                slidingListener.onDrawerClosed();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        isDragging = true;
        // Dragging leaves the state unknown until scrollBy reaches a limit, which also lets an
        // upward drag proceed when the panel was open.
        state = -1;
        scrollOffset += distanceY;
        // Only the latest delta is applied on each event, and its leftover fraction of a pixel
        // carries over to the next one. Two 10px moves shift the drawer by 10 and then 10.
        int step = (int) scrollOffset;
        scrollOffset -= step;
        scrollBy(step);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    public void setInitMainHeight(int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this
                .getLayoutParams();
        // drawerHeight is 0 until the first layout callback. For example, drawerHeight 1000,
        // height 300 and initialTopMargin 20 give a topMargin of 680.
        lp.topMargin = drawerHeight - height - initialTopMargin;
        this.setLayoutParams(lp);
    }

    public void setMaxMainHeight(int height) {
        // 计算出主面板的高度
        if (height < defaultHeight - initialTopMargin) {
            visibleHeight = initialTopMargin + height;
        } else {
            visibleHeight = defaultHeight;
        }

        // 展开高度
        openTopMargin = drawerHeight - visibleHeight;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this
                .getLayoutParams();
        // The panel is not moved here; only the state and icon change, from comparing the current
        // margin with the new open limit, so a panel sitting below that limit now counts as
        // closed.
        if (openTopMargin < lp.topMargin) {
            state = 0;
            showOpenIcon();
        } else {
            state = 1;
            showCloseIcon();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap in the closed or unknown state opens the panel; only the open state closes it.
        if (state == 1) {
            new SlideTask().execute(-scrollStep);
        } else {
            new SlideTask().execute(scrollStep);
        }
        return false;
    }

    public void setSlidingListener(SlidingListener slidingListener) {
        this.slidingListener = slidingListener;
    }

    public void setView(View view){
        // Replaces any earlier content, so the main area holds exactly this view.
        mainLayout.removeAllViews();
        mainLayout.addView(view, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private class SlideTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... offset) {
            // The step count is visibleHeight divided by the step size, rounded up, so the total
            // travel is at least visibleHeight and scrollBy clamps the overshoot. With
            // visibleHeight 850 and a 60 px step, 850 % 60 is 10, giving 15 steps and 900 px in
            // all.
            int deep = Math.abs(offset[0]);
            int max = visibleHeight % deep == 0 ? visibleHeight / Math.abs(offset[0]) : visibleHeight / deep + 1;
            for (int i = 0; i < max; i++) {
                try {
                    // publishProgress hands each step to onProgressUpdate on the main thread,
                    // where the layout change is made; the 1 ms sleep spaces the steps out, and an
                    // interrupt ends the animation early.
                    publishProgress(offset);
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... offset) {
            scrollBy(offset[0]);
            super.onProgressUpdate(offset);
        }
    }
}
