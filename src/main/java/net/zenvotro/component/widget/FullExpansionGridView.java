package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that can show all its rows at full height (for use inside a ScrollView). With
 * setHaveScrollbar(false) it measures to its whole content and does not scroll itself.
 */
public class FullExpansionGridView extends GridView {

    private boolean haveScrollbar = true;

    public FullExpansionGridView(Context context) {
        super(context);
    }

    public FullExpansionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullExpansionGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHaveScrollbar(boolean haveScrollbar) {
        this.haveScrollbar = haveScrollbar;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (haveScrollbar) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }
}
