/*
 * Action for SMS or MMS results, holding SMS and MMS button labels; the raw result it passes to
 * ResultAction is null.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for an SMS or MMS result.
 *
 */
public final class SmsAction extends ResultAction {

  private static final int[] BUTTON_LABELS = {
      R.string.button_sms,
      R.string.button_mms,
  };

  public SmsAction(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
