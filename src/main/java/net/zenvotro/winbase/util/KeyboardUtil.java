/*
 * Hides the soft keyboard for whichever view in the activity has focus. It does nothing when no
 * view is focused or the focused view has no window token.
 */
package net.zenvotro.winbase.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(activity.getCurrentFocus()!=null && activity.getCurrentFocus().getWindowToken()!=null) {
            // HIDE_NOT_ALWAYS keeps the keyboard up if it was shown with SHOW_FORCED.
            manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
