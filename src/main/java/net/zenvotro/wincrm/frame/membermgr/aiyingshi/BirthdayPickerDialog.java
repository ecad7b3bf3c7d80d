/*
 * Wraps a DatePickerDialog subclass so callers can set date bounds and a title, and receive the
 * chosen date through OnDateSelectedListener. The wrapper is both the date-set listener and the
 * negative-button listener. Its onClick is empty, so cancelling reports no date.
 * NoStopDatePickerDialog's empty onStop keeps DatePickerDialog's own stop handling from running,
 * and onDateSet also drops any callback that comes within 200 ms of the one it last passed on.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import net.zenvotro.wincrm.R;

public class BirthdayPickerDialog implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {

	private Context context;
	private NoStopDatePickerDialog dialog;
	private OnDateSelectedListener listener;
	/**
	 * -1 lets the first callback through, because now minus -1 is far above the 200 ms window.
	 */
	private long lastSelectTime = -1;

	public BirthdayPickerDialog(Context context, int year, int month, int day) {
		this.context = context;

		this.dialog = new NoStopDatePickerDialog(
				this.context, this, year, month, day);
		this.dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, this.context.getString(R.string.cancel), this);
	}

	public void show() {
		this.dialog.show();
	}

	public void setTitleRes(int resId) {
		this.dialog.setTitle(resId);
	}

	/**
	 * Takes epoch millis. NewApi lint is suppressed for the DatePicker bound setter here and in
	 * setMaxDate2.
	 */
	@SuppressLint("NewApi")
	public void setMinDate2(long date) {

		this.dialog.getDatePicker().setMinDate(date);
	}

	@SuppressLint("NewApi")
	public void setMaxDate2(long date) {

		this.dialog.getDatePicker().setMaxDate(date);
	}

	public void setListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	static class NoStopDatePickerDialog extends DatePickerDialog {

		public NoStopDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
			super(context, listener, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onStop() {
		}
	};

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// ignore repeated callbacks within 200 ms
		long now = System.currentTimeMillis();
		if (now - this.lastSelectTime < 200) {
			return;
		}

		this.lastSelectTime = now;
		// The listener is used without a null check, so setListener must be called before the user
		// can confirm a date.
		this.listener.onDateSelected(year, month, day);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	public interface OnDateSelectedListener {
		void onDateSelected(int year, int month, int day);
	}
}
