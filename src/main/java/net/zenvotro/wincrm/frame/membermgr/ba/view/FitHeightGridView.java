/*
 * A GridView that measures itself at full content height inside a scrolling parent: it uses
 * AT_MOST with Integer.MAX_VALUE >> 2, the largest size a MeasureSpec holds.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FitHeightGridView extends GridView {

	public FitHeightGridView(Context context) {
		super(context);
	}

	public FitHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The sum stays below the mode bits, so adding 20 only raises the size limit.
		super.onMeasure(widthMeasureSpec, expandSpec + 20);
	}
}
