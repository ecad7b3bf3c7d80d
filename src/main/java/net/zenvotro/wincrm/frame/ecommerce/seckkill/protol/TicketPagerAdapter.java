/*
 * Abstract ViewPager adapter over a list of items of type T; the pages themselves come from
 * subclasses. When a page is destroyed it is torn down recursively: drawable callbacks are
 * cleared, any TimerGroupView countdown is stopped, and children are removed. getItemPosition
 * always returns POSITION_NONE, so setItems followed by notifyDataSetChanged recreates every page.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import net.zenvotro.wincrm.frame.ecommerce.seckkill.timecount.TimerGroupView;

public abstract class TicketPagerAdapter<T> extends PagerAdapter {
    private List<T> items;

    /**
     * Depth-first: each child is torn down before its parent removes it. A TimerGroupView also
     * passes the ViewGroup check, so after stopCountdown and removeAllViews the later loop finds
     * no children.
     */
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView){
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }

        if (view instanceof TimerGroupView){
            TimerGroupView timerGroupView = (TimerGroupView)view;
            timerGroupView.stopCountdown();
            timerGroupView.removeAllViews();
        }


        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Children are removed only after the loop, so indexes stay valid while iterating.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                recycleView(child);
            }
            vg.removeAllViews();
        }

    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        System.out.println("TicketAdapter->destroyItem");
        // Every page object must be a RelativeLayout, or this cast throws ClassCastException.
        RelativeLayout layout = (RelativeLayout) object;
        recycleView(layout);
        ((ViewPager) container).removeView(layout);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public void setItems(List<T> items) {
        // Stored by reference, so later changes to the caller's list change what the pager shows.
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Only the null and empty cases are checked; an index out of range still throws from
        // List.get.
        if (items == null || items.size() == 0) {
            return null;
        }
        return items.get(position);
    }

}
