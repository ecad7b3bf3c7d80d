/*
 * Action for e-mail address results, holding email and add-contact button labels; the raw result
 * it passes to ResultAction is null.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for an e-mail address result.
 *
 */
public final class EmailAction extends ResultAction {

  private static final int[] BUTTON_LABELS = {
      R.string.button_email,
      R.string.button_add_contact,
  };

  public EmailAction(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
