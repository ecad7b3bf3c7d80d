/*
 * Fallback action for any result type without its own action. It holds web search, e-mail share,
 * SMS share and custom search labels and passes the raw result on.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * any result type without a dedicated action
 *
 */
public final class WebSearchAction extends ResultAction {

	private static final int[] BUTTON_LABELS = {
			R.string.button_web_search,
			R.string.button_share_by_email,
			R.string.button_share_by_sms,
			R.string.button_custom_product_search
	};

	public WebSearchAction(Activity activity, ParsedResult result, com.google.zxing.Result rawResult) {
		super(activity, result, rawResult);
	}
}
