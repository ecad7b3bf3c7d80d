/*
 * Action for calendar results, with one add-to-calendar button label. The raw result it passes to
 * ResultAction is null.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for a calendar event result.
 *
 */
public final class CalendarAction extends ResultAction {

	private static final String TAG = CalendarAction.class.getSimpleName();

	private static final int[] BUTTON_LABELS = 	{
		R.string.button_add_calendar
	};

	public CalendarAction(Activity activity, ParsedResult result) {
		super(activity, result);
	}
}
