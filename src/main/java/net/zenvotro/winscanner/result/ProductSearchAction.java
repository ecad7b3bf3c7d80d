/*
 * Action for product barcode results. It holds product, web and custom product search button
 * labels and passes the raw result on to ResultAction.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for a product barcode result.
 *
 */
public final class ProductSearchAction extends ResultAction {

	private static final int[] BUTTON_LABELS = {
			R.string.button_product_search,
			R.string.button_web_search,
			R.string.button_custom_product_search,
	};

	public ProductSearchAction(
			Activity activity,
			ParsedResult result,
			com.google.zxing.Result rawResult) {
		super(activity, result, rawResult);
	}
}
