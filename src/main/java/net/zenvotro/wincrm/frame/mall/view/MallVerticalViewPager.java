/*
 * Changes the vertical pager's touch interception on the page marked as position 0: a downward
 * drag is left to the child views, and an upward drag is intercepted only when the
 * InterceptListener returns true. All other cases use the base pager's logic. Only setPosition
 * changes the position, so callers must keep it in step with the shown page; the default -1 turns
 * the special handling off.
 */
package net.zenvotro.wincrm.frame.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.zenvotro.component.widget.WinVerticalViewPager;

/**
 *  商城详情ViewPager扩展
 */
public class MallVerticalViewPager extends WinVerticalViewPager {

    private float lastDownY;

    private int position = -1;

    public InterceptListener intercept;

    public interface InterceptListener{
        boolean onIntercept();
    }

    public MallVerticalViewPager(Context context) {
        super(context);
    }

    public MallVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptListener getIntercept() {
        return intercept;
    }

    public void setIntercept(InterceptListener intercept) {
        this.intercept = intercept;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Stored on the down event so that each move can be compared with where the
                // gesture started.
                lastDownY = ev.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = ev.getY();
                if(position == 0){
                    // A growing y means a downward drag.
                    if (currentY > lastDownY) {
                        return false;
                    }
                    if (intercept != null) {
                        return intercept.onIntercept();
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
