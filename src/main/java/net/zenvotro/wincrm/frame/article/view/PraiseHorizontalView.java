package net.zenvotro.wincrm.frame.article.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.zenvotro.component.widget.HorizontalListView;

/**
 * Praise row of an article: a title line (vote and browse counts) above a horizontal strip of the
 * voters' avatars, filled by the adapter given to setHlayAdapter.
 */
public class PraiseHorizontalView extends LinearLayout {

    private TextView titleView;

    private HorizontalListView listView;

    public PraiseHorizontalView(Context context) {
        super(context);
        initViews(context);
    }

    public PraiseHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new HorizontalListView(context);
        // As high as one avatar cell of FriendsAdapter, which puts 8 cells in a row.
        int height = (getResources().getDisplayMetrics().widthPixels - 102) / 8;
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setHlayAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
