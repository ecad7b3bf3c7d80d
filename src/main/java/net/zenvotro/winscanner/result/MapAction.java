/*
 * Action for geo results, holding show-map and directions button labels; the raw result it passes
 * to ResultAction is null.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import net.zenvotro.winscanner.R;

/**
 * Action for a geo location result.
 *
 */
public final class MapAction extends ResultAction {

  private static final int[] BUTTON_LABELS = {
      R.string.button_show_map,
      R.string.button_get_directions
  };

  public MapAction(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
