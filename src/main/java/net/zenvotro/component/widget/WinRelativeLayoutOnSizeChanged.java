/*
 * A LinearLayout reports each size change to an optional listener via onSizeChanged2, with the new
 * and old width and height. Layout and measure only pass through to the parent class.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 继承LinearLayout
 * @Description: 自定义view实现onSizeChanged方法, 回调OnSizeChangedListener的onSizeChanged2方法
 */

public class WinRelativeLayoutOnSizeChanged extends LinearLayout {

	private OnSizeChangedListener sizeChangedListener;

	public WinRelativeLayoutOnSizeChanged(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Called after the parent class has updated its size. Nothing happens while no listener is
		// set.
		if (sizeChangedListener != null)
			sizeChangedListener.onSizeChanged2(w, h, oldw, oldh);

	}

	/** 自定义监听器 */
	public interface OnSizeChangedListener {
		public void onSizeChanged2(int w, int h, int oldw, int oldh);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.sizeChangedListener = listener;
	}
}
