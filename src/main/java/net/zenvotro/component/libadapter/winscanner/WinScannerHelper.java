/*
 * Builds intents and bitmaps for a scanner module that is reached only by class name, so this code
 * compiles without it. getIntent and getIntent2015 pick a scanner activity class and copy values
 * from an AdapterSettings into intent extras. Both return null when the class cannot be loaded.
 * getScanResult reads the scanned text back from a result intent. createODBitmap and
 * createQrCodeBitmap call static encoder methods by reflection and return null on failure. The
 * code-type constants are fixed collections of barcode format names.
 */
package net.zenvotro.component.libadapter.winscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;

public class WinScannerHelper extends Placeholder
{
    private static final String TAG = WinScannerHelper.class.getSimpleName();

    /**
     * Ten one-dimensional barcode format names, held in an unmodifiable list.
     */
    public static final Collection<String> ONE_D_CODE_TYPES = list("UPC_A", "UPC_E", "EAN_8", "EAN_13", "CODE_39", "CODE_93", "CODE_128", "ITF", "RSS_14", "RSS_EXPANDED");
    /**
     * Holds exactly the same ten names in the same order as ONE_D_CODE_TYPES.
     */
    public static final Collection<String> ONE_D_CODE_TYPES_SIMPLE = list("UPC_A", "UPC_E", "EAN_8", "EAN_13", "CODE_39", "CODE_93", "CODE_128", "ITF", "RSS_14", "RSS_EXPANDED");
    /**
     * Collections.singleton gives an immutable one-element set.
     */
    public static final Collection<String> QR_CODE_TYPES = Collections.singleton("QR_CODE");

    /**
     * Arrays.asList wraps the varargs array and unmodifiableList blocks add, remove and set. The
     * array is created for the call, so no caller keeps a reference that could change the list.
     */
    private static List<String> list(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }
    
    /**
     * Returns null unless settings.enabled or settings.debug is true. It also returns null when
     * demo is outside 0 to 4, or when the chosen class cannot be loaded. Each demo value maps to
     * one scanner activity class name.
     */
    public static Intent getIntent(Activity activity, AdapterSettings settings, int demo) {
        Intent intent = null;
        Class<?> cls = null;
        if (settings.enabled || settings.debug) {
            try             {
                switch (demo) {
                case 4:
                    cls = Class.forName("net.zenvotro.winscanner.WinScannerActivityForward");
                    break;
                case 3:
                    cls = Class.forName("net.zenvotro.winscanner.WinScannerActivityForAudiA3");
                    break;
                    
                case 2:
                    cls = Class.forName("net.zenvotro.winscanner.WinScannerActivity");
                    break;
                    
                case 1:
                    cls = Class.forName("net.zenvotro.winscanner.WinScannerForCustomize");
                    break;
                    
                case 0:
                    cls = Class.forName("net.zenvotro.winscanner.WinScannerForSample");
                    break;

                default:
                    // unknown scanner type: no intent
                    return intent;
                }

                // cls is non-null here because every case either assigned it or threw
                // ClassNotFoundException, and the default case already returned.
                intent = new Intent(activity, cls);
                
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // CLEAR_TOP reuses an existing instance of the scanner activity in the task by
                // finishing the activities above it, instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                      
                // The extra keys are what the scanner activity reads, and they do not follow the
                // AdapterSettings field names; for example, enabled is sent as "scan.qrcode" and
                // minVersion as "scan.width". The putExtra overload, and so the extra type the
                // receiver must read, follows each field's declared type.
                intent.putExtra("scan.qrcode",  settings.enabled);
                intent.putExtra("scan.1dim",    settings.debug);
                intent.putExtra("scan.tip",     settings.appName);
                intent.putExtra("scan.lightbutton.show",    settings.logEnabled);
                intent.putExtra("scan.finishOnSuccess",  settings.sandbox);
                intent.putExtra("scan.height",  settings.versionCode);
                intent.putExtra("scan.width",   settings.minVersion);
                intent.putExtra("scan.scanner.layout.resid" , settings.buildNumber);
                intent.putExtra("scan.forwardclass", settings.packageName);
                // Here SCAN_FORMATS carries settings.channels as it is, while getIntent2015 sends
                // the same data as one comma-joined String.
                intent.putExtra("SCAN_FORMATS", settings.channels);
                
            } catch (ClassNotFoundException e) {
                Logger.timeTraceArgs(new String[]{ TAG, e.getMessage() });
            }
        }

        return intent;
    }

    /**
     * Always targets WinScannerActivity2015, with no check of enabled or debug for that. Because
     * it catches Throwable, any failure while building, such as a null channels field, is logged
     * and yields null.
     */
    public static Intent getIntent2015(Activity activity, AdapterSettings settings) {
        Intent intent = null;
        try {
            Class<?> cls = Class.forName("net.zenvotro.winscanner.WinScannerActivity2015");
            
            intent = new Intent(activity, cls);

            // Writes the fixed default prompt back into settings, so the caller's object is
            // changed, not just the intent.
            if (TextUtils.isEmpty(settings.appName)) {
                settings.appName = "请将图片至于取景框内扫描";
            }

            intent.putExtra("PROMPT_MESSAGE", settings.appName);
            intent.putExtra("scanner_titlebar_text", settings.appId);
            intent.putExtra("show_scanned_bmp", false);
            
            // The size extras depend on the flags. With width 1080, enabled alone gives 540 by
            // 540. debug, alone or with enabled, gives 980 wide by 360 high, because its later
            // putExtra calls replace the same keys. With neither flag set, no size extras are
            // sent.
            int width = ScreenUtils.getScreenWidth(activity);
            if (settings.enabled) {
                intent.putExtra("scan.width",  width/2);
                intent.putExtra("scan.height", width/2);
            }
            if (settings.debug) {
                intent.putExtra("scan.width",  width-100);
                intent.putExtra("scan.height", width/3);
            }
            // Joins the channels with commas and no spaces: {"QR_CODE", "EAN_13"} gives
            // "QR_CODE,EAN_13", and an empty channels gives "".
            StringBuilder channels = new StringBuilder();
            for(String channel : settings.channels) {
                if(channels.length() > 0) {
                    channels.append(',');
                }
                channels.append(channel);
            }
            String channelstr = channels.toString();
            intent.putExtra("SCAN_FORMATS", channelstr);
            
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } catch (Throwable e) {
            Logger.timeTraceArgs(new String[]{ TAG, e.getMessage() });
            intent = null;
        }

        return intent;
    }
    

    /**
     * Returns the activity class, or null after logging when it cannot be loaded; the class name
     * is used exactly as spelled.
     */
    public static Class<?> getSalesPromotionScanAcvivity() {
        Class<?> cls = null;
        try {
            cls = Class.forName("net.zenvotro.winscanner.application.scan.SalesPromotionScanAcvivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(new String[]{ TAG, e.getMessage() });
        }
        return cls;
    }

    /**
     * Prefers the "content" extra and falls back to "SCAN_RESULT" only when that is null or empty.
     * It returns null if neither is set, and the intent itself must not be null.
     */
    public static String getScanResult(Intent intent) {
        String result = intent.getStringExtra("content");
        if (TextUtils.isEmpty(result)) {
            result = intent.getStringExtra("SCAN_RESULT");
        }
        return result;
    }

    /**
     * Invokes the static encoder with a null receiver. Its last parameter is a primitive boolean,
     * so reflection unboxes debug; a null debug makes invoke throw IllegalArgumentException, which
     * is logged like the other failures. Any failure returns null.
     */
    public static Bitmap createODBitmap(String barcode, int type, int width, int height, int wrapwidth, Boolean debug) {
        try {
            Class<?> cls = Class.forName("net.zenvotro.winscanner.encode.OneDCodeEncoder");
            Method createODBitmap = cls.getMethod("createODBitmap", new Class[] { String.class, int.class, int.class, int.class, int.class, boolean.class});

            return (Bitmap)createODBitmap.invoke(null, barcode, type, width, height, wrapwidth, debug);
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(new String[] { TAG,  "showBarCode error : " + e.getMessage() });
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(new String[] { TAG,  "showBarCode error : " + e.getMessage() });
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(new String[] { TAG,  "showBarCode error : " + e.getMessage() });
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(new String[] { TAG,  "showBarCode error : " + e.getMessage() });
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(new String[] { TAG,  "showBarCode error : " + e.getMessage() });
        }

        return null;
    }

    public static Bitmap createQrCodeBitmap(String barcode, int size) {
        // Uses the size for both dimension and wrapwidth, with zero horizontal and vertical
        // values.
        return createQrCodeBitmap(barcode, size, size, 0, 0);
    }

    /**
     * bitmap stays null unless the reflective call returns normally. Exceptions thrown inside the
     * encoder arrive as InvocationTargetException and are logged.
     */
    public static Bitmap createQrCodeBitmap(String barcode, int dimension, int wrapwidth, int horizontal, int vertical) {
        Bitmap bitmap = null;
        try {
            Class<?> cls = Class.forName("net.zenvotro.winscanner.encode.QRCodeEncoder");
            Method createQRBitmap = cls.getMethod("createQRBitmap", new Class[] {String.class, int.class, int.class, int.class, int.class});

            bitmap = (Bitmap)createQRBitmap.invoke(null, barcode, dimension, wrapwidth, horizontal, vertical);
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        }

        return bitmap;
    }

}
