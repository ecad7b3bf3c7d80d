package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for a web address result.
 *
 */
public final class UriAction extends ResultAction {

  private static final int[] BUTTON_LABELS = {
      R.string.button_open_browser,
      R.string.button_share_by_email,
      R.string.button_share_by_sms,
  };

  /**
   * Created for URI results, with open-in-browser listed first.
   */
  public UriAction(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
