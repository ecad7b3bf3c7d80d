/*
 * Opens PDFs through a PdfUtil class resolved once at class initialization. It calls that class's
 * static openPdf by reflection, with either a File built from a path or a Uri. If the class is
 * absent, both openers log and return. Reflection failures and exceptions thrown inside openPdf
 * are logged and swallowed, so callers get neither a result nor an error.
 */
package net.zenvotro.component.libadapter.winpdf;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinpdfHelper extends BaseHelper {
    private static final String TAG = WinpdfHelper.class.getSimpleName();

    private static Class<?> pdfUtilHelper = null;

    static {
        // Runs once per class load, and a miss leaves pdfUtilHelper null for every later call of
        // both openers.
        try {
            pdfUtilHelper = Class.forName("net.zenvotro.wincrm.pdf.PdfUtil");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public static void openPdfPath(Context context, String pdfFile) {
        // A null path is ignored without a log entry.
        if (null != pdfFile) {
            try {
                // Selects the openPdf(Context, File) overload, while openPdfUir looks up the same
                // name with (Context, Uri).
                final Class<?>[] args = {
                        Context.class, File.class
                };

                final Class<?> c = pdfUtilHelper;
                if (null == c) {
                    Logger.timeTraceArgs(TAG, "PdfUtil not available");
                    return;
                }
                final Method m = c.getMethod("openPdf", args);
                // The null receiver means openPdf must be static. The path is wrapped as given, so
                // /sdcard/a.pdf becomes new File of /sdcard/a.pdf without any existence check
                // here.
                m.invoke(null, context, new File(pdfFile));
            } catch (NoSuchMethodException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    /**
     * Uri counterpart of openPdfPath: it skips a null uri and otherwise follows the same steps and
     * error handling.
     */
    public static void openPdfUir(Context context, Uri uri) {
        if (null != uri) {
            try {

                final Class<?>[] args = {
                        Context.class, Uri.class
                };
                final Class<?> c = pdfUtilHelper;
                if (null == c) {
                    Logger.timeTraceArgs(TAG, "PdfUtil not available");
                    return;
                }
                // Looks up the openPdf(Context, Uri) overload on the cached class, and a missing
                // overload is logged as NoSuchMethodException.
                final Method m = c.getMethod("openPdf", args);
                m.invoke(null, context, uri);
            } catch (NoSuchMethodException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }
}
