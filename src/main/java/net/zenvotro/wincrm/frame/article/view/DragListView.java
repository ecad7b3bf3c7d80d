package net.zenvotro.wincrm.frame.article.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that reports a pull down at the top of the list as a refresh and a pull up at the end
 * of the list as a request for more items. The owner hears both through DragListener. Its refresh
 * header is row 0, so the owner's items start at position 1.
 */
public class DragListView extends ListView {

    public interface DragListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Pull distance (dp) past which a release counts. */
    private static final int PULL_DELTA = 50;

    private DragListener listener;

    private float downY = -1;

    public DragListView(Context context) {
        super(context);
        addRefreshHeader(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addRefreshHeader(context);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addRefreshHeader(context);
    }

    /** The pull-to-refresh header: collapsed until a pull, and not a row a tap selects. */
    private void addRefreshHeader(Context context) {
        View header = new View(context);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
    }

    public void setDListViewListener(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && listener != null) {
                    float delta = ev.getRawY() - downY;
                    float limit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PULL_DELTA,
                            getResources().getDisplayMetrics());
                    if (delta > limit && isAtTop()) {
                        listener.onRefresh();
                    } else if (-delta > limit && isAtBottom()) {
                        listener.onLoadMore();
                    }
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && first.getTop() >= getPaddingTop();
    }

    private boolean isAtBottom() {
        int count = getCount();
        if (count == 0 || getChildCount() == 0) {
            return true;
        }
        View last = getChildAt(getChildCount() - 1);
        return getLastVisiblePosition() == count - 1 && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
