package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TabView extends TextView {

	public int index;

	public TabView(Context context) {
		super(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getIndex() {
		return index;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// If the width exceeds TabTopPageIndicator.tabWidth, the tab is measured again at exactly
		// that width. A non-positive tabWidth keeps the first result.
		if (TabTopPageIndicator.tabWidth > 0 && getMeasuredWidth() > TabTopPageIndicator.tabWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(TabTopPageIndicator.tabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
