/*
 * Action for phone number results, holding dial and add-contact button labels; the raw result it
 * passes to ResultAction is null.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for a phone number result.
 *
 */
public final class DialAction extends ResultAction {

  private static final int[] BUTTON_LABELS = {
      R.string.button_dial,
      R.string.button_add_contact,
  };

  public DialAction(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
