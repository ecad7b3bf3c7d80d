/*
 * Action for Wi-Fi results. It keeps the activity as a WinScannerActivity2015 in its own field,
 * because the base class stores it privately as a plain Activity.
 */
package net.zenvotro.winscanner.result;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.WinScannerActivity2015;

/**
 * Action for a wireless network result.
 *
 */
public final class WifiAction extends ResultAction {

  private static final String TAG = WifiAction.class.getSimpleName();

  private final WinScannerActivity2015 scanner;

  public WifiAction(WinScannerActivity2015 activity, ParsedResult result) {
    super(activity, result);
    this.scanner = activity;
  }
}
