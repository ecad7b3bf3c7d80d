package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.a.a.b.a.q;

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

	/**
	 * Created for ISBN results. Unlike most actions, it receives the raw result rather than null.
	 */
	public BookSearchAction(Activity activity, q result, com.a.a.q rawResult) {
		super(activity, result, rawResult);
	}
}
