/*
 * Reads the clipboard's first item as text, returning null when there is no clipboard service, no
 * clip or an empty clip.
 */
package net.zenvotro.winbase.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class TextHelper {

    /**
     * The text the user last copied (the clipboard's first item), or null.
     */
    public static String getText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns URI or intent items into text, so clips that are not plain text
        // still give a string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
