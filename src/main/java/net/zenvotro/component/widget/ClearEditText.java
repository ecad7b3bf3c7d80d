/*
 * EditText that shows a clear icon in its right compound-drawable slot while it has focus and
 * holds text, and empties itself when a touch is released over that icon. initClearIcon registers
 * the view as its own focus listener and text watcher. Both callbacks only toggle the icon, and
 * onTouchEvent does the clearing.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

public class ClearEditText extends EditText implements TextWatcher, OnFocusChangeListener {

	private Drawable clearIconDrawable;
	private boolean hasFocus;

	public ClearEditText(Context context, AttributeSet attrs) {

		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initClearIcon();
	}

	private void initClearIcon() {
		// Index 2 of the compound drawables is the right one. An icon set in XML is kept;
		// otherwise the fallback resource is used.
		clearIconDrawable = getCompoundDrawables()[2];
		if (clearIconDrawable == null) {
			clearIconDrawable = getResources().getDrawable(R.drawable.delete_selector);
		}
		// setCompoundDrawables uses the drawable's own bounds, so they are set once here to its
		// intrinsic size.
		clearIconDrawable.setBounds(0, 0, clearIconDrawable.getIntrinsicWidth(),
				clearIconDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable sequence) {
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFocus = hasFocus;

		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		if (hasFocus) {
			setClearIconVisible(sequence.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				// The tap counts when x lies between the start of the right drawable area and the
				// right padding, that is, over the icon.
				boolean isInner = event.getX() > (getWidth() - getTotalPaddingRight())
						&& (event.getX() < ((getWidth() - getPaddingRight())));
				if (isInner) {
					setText("");
				}
			}
		}
		return super.onTouchEvent(event);
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIconDrawable : null;
		// The other three drawables are passed back unchanged.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
				right, getCompoundDrawables()[3]);
	}
}
