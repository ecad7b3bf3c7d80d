/*
 * Maps numeric error codes to user-facing text, first through the shared ErrorCodeManager and
 * otherwise through built-in string resources. The manager instance and a prefix list are fixed
 * once, when the class loads. Every overload ends in the (int, Context) version, which does the
 * lookup and the fallback.
 */
package net.zenvotro.winbase.errors.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.R;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.log.Logger;

public class ErrorCodes {

    private static final String TAG = ErrorCodes.class.getSimpleName();

    private static List<String> prefixes = new ArrayList<String>();
    private static ErrorCodeManager provider;

    static {
        prefixes.add("server_err_code_");
        prefixes.add("errorcode_");
        prefixes.add("server_error_code_");
        prefixes.add("doc_");

        provider = ErrorCodeManager.getInstance();

    }

    /**
     * Uses the application-wide context from AppContext, so it can be called without a Context of
     * your own.
     */
    public static String getErrorMessage(int errcode) {
        return getErrorMessage(errcode, AppContext.getContext());
    }

    public static String getErrorMessage(int errcode, Context context) {
        String errmsg = provider.getErrorDesc(errcode);
        // Only codes the manager has no text for fall back to resources. For example, code 404
        // becomes the unknown-error string followed by ":404".
        if (errmsg == null) {
            switch(errcode) {
                case 0:
                    errmsg = context.getString(R.string.server_err_code_0);
                    break;
                default:
                    errmsg = context.getString(R.string.server_err_unkonw) + ":" + errcode;
                    break;
            }
            // Logging happens only on the fallback path, not when the manager supplied the text.
            Logger.debugObjects(new Object[]{TAG, " errcode is:" + errcode});
            Logger.debugObjects(new Object[]{TAG, "err string is: " + errmsg});
        }

        return errmsg;
    }

    /**
     * Same as the (int, Context) overload with the arguments in the other order.
     */
    public static String getErrorMessage(Context ctx, int errcode) {
        return ErrorCodes.getErrorMessage(errcode, ctx);
    }

    public static String getErrorMessage(String errcode) {
        // A value that is not a decimal integer, such as "abc", makes Integer.parseInt throw
        // NumberFormatException.
        return getErrorMessage(Integer.parseInt(errcode));
    }

}
