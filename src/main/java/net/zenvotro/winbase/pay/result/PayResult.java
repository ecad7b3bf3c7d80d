/*
 * Reads the text that a payment returns and splits it on ";" into three optional fields.
 */
package net.zenvotro.winbase.pay.result;

import android.text.TextUtils;

/**
 * The answer text of an Alipay payment, "resultStatus={9000};memo={...};result={...}", split into
 * its parts. A part that is missing stays null.
 */
public class PayResult {

    public String resultStatus;
    public String result;
    public String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        // For "memo={ok}", the prefix "memo={" has 6 characters and the last "}" is at 8, so the
        // value is "ok"; with no closing "}", end is -1 and the value is null.
        int end = part.lastIndexOf("}");
        if (!part.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return part.substring(prefix.length(), end);
    }
}
