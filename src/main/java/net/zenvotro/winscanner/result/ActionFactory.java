/*
 * Turns a ZXing Result into a ResultAction: ResultParser classifies the decoded content, and a
 * switch on the parsed type picks the subclass. Only the product, ISBN and fallback actions also
 * receive the raw result. Every unlisted type, such as plain text, becomes a WebSearchAction.
 */
package net.zenvotro.winscanner.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import net.zenvotro.winscanner.WinScannerActivity2015;

/**
 * Parses a raw scan result and picks the action matching its type.
 * 
 */
public final class ActionFactory {
	
	/**
	 * Thin wrapper around ZXing's ResultParser.parseResult, which chooses a ParsedResult subtype
	 * from the raw text.
	 */
	private static ParsedResult parseResult(com.google.zxing.Result rawResult) {
			return ResultParser.parseResult(rawResult);
	}
	
	public static ResultAction createAction(
			WinScannerActivity2015 activity,
			com.google.zxing.Result rawResult) {
		ParsedResult scanResult = parseResult(rawResult);
		
		switch (scanResult.getType()) {
		case URI:
			return new UriAction(activity, scanResult);
		case PRODUCT:
			return new ProductSearchAction(activity, scanResult, rawResult);
		case ISBN:
			return new BookSearchAction(activity, scanResult, rawResult);
		case TEL:
			return new DialAction(activity, scanResult);
		case GEO:
			return new MapAction(activity, scanResult);
		case CALENDAR:
			return new CalendarAction(activity, scanResult);
		case ADDRESSBOOK:
			return new ContactAction(activity, scanResult);
		case EMAIL_ADDRESS:
			return new EmailAction(activity, scanResult);
		case SMS:
			return new SmsAction(activity, scanResult);
		case WIFI:
			return new WifiAction(activity, scanResult);
		default:
			return new WebSearchAction(activity, scanResult, rawResult);
		}
	}
}
