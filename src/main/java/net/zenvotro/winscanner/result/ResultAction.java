/*
 * Base for the scan result actions. It keeps the activity, the parsed content and an optional raw
 * result, and reads the custom product search setting once at construction. The constructors are
 * package-private, so only classes in this package can extend it.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.zxing.client.result.ParsedResult;

/**
 * Base of the actions built for a parsed barcode result.
 *
 */
public abstract class ResultAction {

	private static final String TAG = ResultAction.class.getSimpleName();

	private final String customSearchUrl;

	private final Activity activity;

	private final ParsedResult content;

	private final com.google.zxing.Result scanResult;

	/**
	 * Result types other than product, ISBN and the fallback come in here and get a null raw
	 * result.
	 */
	ResultAction(Activity activity, ParsedResult content) {
		this(activity, content, null);
	}

	ResultAction(Activity activity, ParsedResult content, com.google.zxing.Result result) {
		this.content = content;
		this.activity = activity;
		this.scanResult = result;
		// Must run after activity is assigned, because loadCustomSearch uses it as the preferences
		// context.
		customSearchUrl = loadCustomSearch();
	}
	private static final String[] HOME_WORK_MOBILE = {"home", "work", "mobile",};
	private static final String[] ALL_PHONE_TYPES = {"home", "work", "mobile", "fax", "pager", "main",};
	private static final String[] HOME_WORK = {"home", "work"};

	// Blank custom search setting counts as unset
	private String loadCustomSearch() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A missing key yields null, which the next line passes through as null.
		String customProductSearch = prefs.getString("preferences_custom_product_search", null);
		return customProductSearch == null || customProductSearch.trim().isEmpty() ? null : customProductSearch;
	}
}
