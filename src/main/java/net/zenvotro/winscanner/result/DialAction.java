package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.a.a.b.a.q;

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

  /**
   * Created for TEL results, with dial listed before add-contact.
   */
  public DialAction(Activity activity, q result) {
    super(activity, result);
  }
}
