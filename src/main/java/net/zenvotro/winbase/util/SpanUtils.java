/*
 * Builds styled text: an underline over a whole string, or a foreground color over a range.
 */
package net.zenvotro.winbase.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

public class SpanUtils {
    public static SpannableString underline(String content) {
        SpannableString ss = new SpannableString(content);
        ss.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return ss;
    }
    public static SpannableStringBuilder foregroundColored(String content, int color, int start, int end) {
        SpannableStringBuilder builder = null;
        // Null or empty content returns null, not an empty builder.
        if (!TextUtils.isEmpty(content)) {
            builder = new SpannableStringBuilder(content);

            //ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
            ForegroundColorSpan redSpan = new ForegroundColorSpan(color);
            // start and end must lie between 0 and the length, or setSpan throws.
            // EXCLUSIVE_INCLUSIVE gives the color to text inserted at the span's end, but not to
            // text inserted at its start.
            builder.setSpan(redSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return builder;
    }
}
