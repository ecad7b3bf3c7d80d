/*
 * Adds pull-to-refresh and load-more to a ListView by resizing two views it owns. A header box
 * whose content height follows a downward pull is added at construction, and a footer whose bottom
 * padding grows with an upward pull is added once in setAdapter. onTouchEvent turns finger moves
 * into those sizes, and on release it starts a refresh or a load and animates the size back with
 * one shared Scroller, which computeScroll applies frame by frame. The list is its own scroll
 * listener so it can record the item count, and it forwards both callbacks to any listener the
 * owner sets.
 */
package net.zenvotro.component.widget.xlistview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import net.zenvotro.component.widget.R;

/**
 * A ListView that refreshes when pulled down past its header and loads more when pulled up past
 * its footer (or when the footer is clicked). The owner hears both through IXListViewListener and
 * ends them with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Marks the header as the size the scroller is animating; computeScroll reads it.
     */
    private static final int SCROLL_BACK_HEADER = 0;

    /**
     * Marks the footer padding as the size being animated.
     */
    private static final int SCROLL_BACK_FOOTER = 1;

    /**
     * Snap-back animation length in milliseconds.
     */
    private static final int SCROLL_DURATION = 400;

    /** Pull distance (dp) past which a release loads more. */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    /**
     * Finger travel is divided by this, so a 108 px drag changes the header by 60 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * -1 means no previous position; onTouchEvent then takes the current one.
     */
    private float lastY = -1;

    private Scroller scroller;

    /**
     * Starting a new animation for either part replaces any unfinished animation of the other.
     */
    private int scrollBack;

    /**
     * The owner's listener; the overridden setOnScrollListener stores it here because the list
     * itself is registered with ListView.
     */
    private OnScrollListener scrollListener;

    private IXListViewListener listViewListener;

    private LinearLayout headerView;

    private LinearLayout headerContent;

    private TextView headerHint;

    private TextView headerTime;

    private ProgressBar headerProgress;

    /**
     * Pixel height (60dp) the header must pass for a release to refresh, and the height it rests
     * at while refreshing.
     */
    private int headerViewHeight;

    private boolean enablePullRefresh = true;

    /**
     * Set by a release that starts a refresh; only stopRefresh clears it.
     */
    private boolean pullRefreshing = false;

    private LinearLayout footerView;

    /** The footer's visible part; the footer itself stays in the list with no height when hidden. */
    private LinearLayout footerContent;

    private TextView footerHint;

    private ProgressBar footerProgress;

    /**
     * Off until setPullLoadEnable(true); the footer stays hidden while off.
     */
    private boolean enablePullLoad;

    /**
     * Set by startLoadMore and cleared by stopLoadMore or setPullLoadEnable(true); blocks repeated
     * onLoadMore calls.
     */
    private boolean pullLoading;

    /**
     * Keeps setAdapter from adding the footer a second time.
     */
    private boolean isFooterReady = false;

    /**
     * Counts header and footer as ListView reports them in onScroll, so index totalItemCount - 1
     * is the footer.
     */
    private int totalItemCount;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private int dp(float value) {
        // Converts dp to pixels for this display, truncated.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void initWithContext(Context context) {
        scroller = new Scroller(context);
        // Registering through super leaves the overridden setOnScrollListener free for the owner.
        super.setOnScrollListener(this);

        // header: a box whose visible height follows the pull
        headerView = new LinearLayout(context);
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.HORIZONTAL);
        headerContent.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // INVISIBLE rather than GONE keeps the hint text from shifting when the spinner appears.
        headerProgress.setVisibility(View.INVISIBLE);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerHint.setText(R.string.xlistview_header_hint_normal);
        headerTime = new TextView(context);
        headerTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerTime.setVisibility(View.GONE);
        texts.addView(headerHint);
        texts.addView(headerTime);
        headerContent.addView(headerProgress);
        headerContent.addView(texts);
        headerViewHeight = dp(60);
        // Height 0 keeps the header closed until a pull; this layout height is what
        // getHeaderVisibleHeight reads and setHeaderVisibleHeight changes.
        headerView.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Added before any adapter is set and not selectable.
        addHeaderView(headerView, null, false);

        // footer: "load more", also clickable
        footerView = new LinearLayout(context);
        footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        // The 10dp bottom padding is the footer's resting size; an upward pull adds to it.
        footerContent.setPadding(0, dp(10), 0, dp(10));
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerProgress.setVisibility(View.GONE);
        footerHint = new TextView(context);
        footerHint.setText(R.string.xlistview_footer_hint_normal);
        footerContent.addView(footerProgress);
        footerContent.addView(footerHint);
        // Hidden until load-more is enabled.
        footerContent.setVisibility(View.GONE);
        footerView.addView(footerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the footer goes last, once
        if (!isFooterReady) {
            isFooterReady = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        if (!enable) {
            // Closes the header at once, without animation.
            setHeaderVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (!enablePullLoad) {
            footerContent.setVisibility(View.GONE);
            footerContent.setOnClickListener(null);
        } else {
            // Enabling clears any unfinished load state and shows the footer in its normal state.
            pullLoading = false;
            footerContent.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            footerHint.setText(R.string.xlistview_footer_hint_normal);
            // A click loads more just as a pull does; startLoadMore ignores it while a load is
            // running.
            footerContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            headerProgress.setVisibility(View.INVISIBLE);
            headerHint.setText(R.string.xlistview_header_hint_normal);
            // With pullRefreshing now false, this animates the header to 0.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            footerProgress.setVisibility(View.GONE);
            // The footer size is left alone; the release already animated it back.
            footerHint.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    /** Ends a refresh and a load, whichever is running. */
    public void stopLoading() {
        stopRefresh();
        stopLoadMore();
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
        // A null or empty text hides the time row.
        headerTime.setVisibility(time == null || time.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setRefreshTime(long time) {
        // Here kk is the hour from 1 to 24.
        setRefreshTime(DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString());
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    private int getHeaderVisibleHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        lp.height = height;
        headerContent.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        // The delta arrives already divided by OFFSET_RADIO, and the new height floors at 0.
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (enablePullRefresh && !pullRefreshing) {
            headerHint.setText(getHeaderVisibleHeight() > headerViewHeight
                    ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        }
        // Pins the list at its top, so the growing header pushes rows down instead of the list
        // scrolling.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = getHeaderVisibleHeight();
        if (height == 0) {
            return;
        }
        // While refreshing, a header at or below its resting height stays where it is.
        if (pullRefreshing && height <= headerViewHeight) {
            return;
        }
        int finalHeight = 0;
        if (pullRefreshing && height > headerViewHeight) {
            finalHeight = headerViewHeight;
        }
        scrollBack = SCROLL_BACK_HEADER;
        // The scroller's y stands for a height, not a scroll position: a refreshing header at 90dp
        // animates down to 60dp, otherwise the header animates to 0.
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private int getFooterBottomMargin() {
        // The bottom padding is the footer's pull size.
        return footerContent.getPaddingBottom();
    }

    private void setFooterBottomMargin(int margin) {
        // Never below the 10dp resting padding.
        if (margin < dp(10)) {
            margin = dp(10);
        }
        footerContent.setPadding(0, dp(10), 0, margin);
    }

    private void updateFooterHeight(float delta) {
        int height = getFooterBottomMargin() + (int) delta;
        if (enablePullLoad && !pullLoading) {
            // Ready once the padding would pass 50dp, which includes the 10dp base, so about 40dp
            // of scaled pull or 72dp of finger travel.
            footerHint.setText(height > dp(PULL_LOAD_MORE_DELTA)
                    ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
        }
        setFooterBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = getFooterBottomMargin();
        if (bottomMargin > dp(10)) {
            scrollBack = SCROLL_BACK_FOOTER;
            // Animates the padding from its current value back to 10dp.
            scroller.startScroll(0, bottomMargin, 0, dp(10) - bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startLoadMore() {
        if (pullLoading || !enablePullLoad) {
            return;
        }
        pullLoading = true;
        footerProgress.setVisibility(View.VISIBLE);
        footerHint.setText(R.string.xlistview_footer_hint_loading);
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A sequence whose DOWN never reached this view still gets a starting point.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates.
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Position 0 is the header; once the header is open both directions resize it, but
                // only a downward move opens it.
                if (enablePullRefresh && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1
                        && (getFooterBottomMargin() > dp(10) || deltaY < 0)) {
                    // Reached only when the header path is not taken and the footer is the last
                    // visible row; negating makes an upward move grow the footer.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Every other action, UP and CANCEL included, ends the pull.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A release past 60dp starts the refresh once, and resetHeaderHeight then
                    // settles the header at 60dp.
                    if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > headerViewHeight) {
                        pullRefreshing = true;
                        headerProgress.setVisibility(View.VISIBLE);
                        headerHint.setText(R.string.xlistview_header_hint_loading);
                        if (listViewListener != null) {
                            listViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == totalItemCount - 1) {
                    // A release with more than 50dp of padding starts a load; the footer is then
                    // animated back to 10dp either way.
                    if (enablePullLoad && getFooterBottomMargin() > dp(PULL_LOAD_MORE_DELTA)) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // Always forwarded, so ordinary list scrolling and clicks still work.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Called during drawing; each step applies the animated value to the header or the footer
        // and asks for another frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLL_BACK_HEADER) {
                setHeaderVisibleHeight(scroller.getCurrY());
            } else {
                setFooterBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Kept for the last-row-visible checks in onTouchEvent.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
