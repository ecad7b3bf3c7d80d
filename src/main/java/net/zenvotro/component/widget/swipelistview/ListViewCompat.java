package net.zenvotro.component.widget.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows may be swiped open (a SwipeLayout kept on each SwipeItem). Touching a
 * different row closes the row that was open.
 */
public class ListViewCompat extends ListView {

    /** A list item that can be swiped; swipeView is the row's SwipeLayout once it is shown. */
    public static class SwipeItem {

        public SwipeLayout swipeView;
    }

    private SwipeItem openItem;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            Object item = position == INVALID_POSITION ? null : getItemAtPosition(position);
            if (openItem != null && openItem != item && openItem.swipeView != null) {
                openItem.swipeView.close();
            }
            openItem = item instanceof SwipeItem ? (SwipeItem) item : null;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
