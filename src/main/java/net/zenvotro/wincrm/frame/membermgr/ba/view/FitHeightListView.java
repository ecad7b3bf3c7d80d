/*
 * A ListView sized to its full content height.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FitHeightListView extends ListView {

	public FitHeightListView(Context context) {
		super(context);
	}

	public FitHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with Integer.MAX_VALUE >> 2, the largest size a MeasureSpec can hold, lets every
		// row be measured, as inside a scrolling parent.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
