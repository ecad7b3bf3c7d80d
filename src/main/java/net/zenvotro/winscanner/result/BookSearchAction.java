/*
 * Action for ISBN results. It holds button labels for product, book, book-content and custom
 * product searches and passes the raw result on to ResultAction.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for an ISBN result.
 *
 */
public final class BookSearchAction extends ResultAction {

	private static final int[] BUTTON_LABELS = {
			R.string.button_product_search,
			R.string.button_book_search,
			R.string.button_search_book_contents,
			R.string.button_custom_product_search
	};

	public BookSearchAction(Activity activity, ParsedResult result, com.google.zxing.Result rawResult) {
		super(activity, result, rawResult);
	}
}
