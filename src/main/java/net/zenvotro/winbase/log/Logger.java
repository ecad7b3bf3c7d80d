/*
 * Static logging front end that sends each message to Android logcat, to FileLogger's rotating
 * files, or to both. Output is gated by a global switch plus one switch per output, and all three
 * start off. Besides the level methods, it builds trace lines that name the calling file, method
 * and line taken from the stack. It also builds timing lines that report the milliseconds since
 * the previous timing call, with one startTime shared by all timeTrace methods. File output goes
 * to the FileLogger singleton, which keeps lines only after its init has been given a directory.
 */
package net.zenvotro.winbase.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.zenvotro.winbase.util.UtilsThread;

public class Logger {

    public static String defaultTag = "appbase";
    /**
     * Master switch: while it is false, no method writes any line, although debugObjects still
     * joins its arguments first.
     */
    private static boolean loggingEnabled = false;
    private static boolean fileLogging = false;
    private static boolean logcatEnabled = false;
    /**
     * Start of the current timing interval. It is set at class load and reset by each timeTrace
     * call that passes its guards, so every delta is the time since the previous such call.
     */
    private static long startTime;
    private static FileLogger fileLogger;
    

    /**
     * Per-instance gate for logVerbose, logDebug and logError; only the constructor sets it, to
     * false.
     */
    private boolean enabled;
    static {
        startTime = System.currentTimeMillis();
        fileLogger = FileLogger.getInstance();
    }

    public Logger() {
        super();
        this.enabled = false;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public static void setLoggingEnabled(boolean bEnabled) {
        loggingEnabled = bEnabled;
    }

    public static void setFileLogging(boolean bEnabled) {
        fileLogging = bEnabled;
    }

    public static void setLogcatEnabled(boolean bEnabled) {
        logcatEnabled = bEnabled;
    }

    /**
     * A null text is skipped for logcat, but the file line still receives it, concatenated as
     * "null".
     */
    public static void debug(String tag, final String text) {
        if (loggingEnabled) {
            if (fileLogging) {
                FileLogger.getInstance()
                        .write(tag, text);
            }
            if (logcatEnabled && text != null) {
                Log.d(tag, text);
            }
        }
    }

    /**
     * Joins the items with single spaces and logs them under defaultTag; for example, ("id", 7,
     * null) logs "id 7 null".
     */
    public static void debugObjects(Object... items) {
        debug(defaultTag, joinObjects(items));
    }

    public static void debugIf(boolean condition, final String tag,
            final String text) {
        if (condition) {
            debug(tag, text);
        }
    }

    public static void debugObjectsIf(boolean condition, Object... items) {
        if (condition) {
            debugObjects(items);
        }
    }

    public static void warn(String tag, final String text) {
        if (loggingEnabled) {
            if (fileLogging) {
                FileLogger.getInstance()
                        .write(tag, text);
            }
            if (logcatEnabled && text != null) {
                Log.w(tag, text);
            }
        }
    }

    public static void error(String tag, final String text) {
        if (loggingEnabled) {
            if (fileLogging) {
                FileLogger.getInstance()
                        .write(tag, text);
            }
            if (logcatEnabled && text != null) {
                Log.e(tag, text);
            }
        }
    }

    public static void verbose(String tag, final String text) {
        if (loggingEnabled) {
            if (fileLogging) {
                FileLogger.getInstance()
                        .write(tag, text);
            }
            if (logcatEnabled && text != null) {
                Log.v(tag, text);
            }
        }
    }

    public static void verboseIf(boolean condition, String tag,
            final String text) {
        if (condition) {
            error(tag, text);
        }
    }

    public static void traceArgs(String tag, String... args) {
        StackTraceElement[] ste;
        String text;
        
        // A null tag becomes empty, so the prefix below and the logcat tag never show "null".
        if (tag == null) {
            tag = "";
        }
        
        // Nothing is logged unless at least one argument is given.
        if (loggingEnabled && args != null && args.length >= 1) {
            ste = Thread.currentThread()
                    .getStackTrace();
            // On Android, frame 3 is the caller of traceArgs, past the two stack-walk frames and
            // this method. The line looks like "tag--[file:method:line:args]--[Foo.java:run:42 : a
            // b ]".
            text = tag + "--[file:method:line:args]--[" + ste[3].getFileName()
                    + ":" + ste[3].getMethodName() + ":"
                    + ste[3].getLineNumber() + ":" + formatArgs(args) + "]";
            if (fileLogging) {
                FileLogger.getInstance()
                        .write(tag, text);
            }
            if (logcatEnabled && text != null) {
                Log.d(tag, text);
            }
        }
    }

    public static void timeTraceError(Throwable error) {
        StackTraceElement[] ste;
        String text;
        long currentMils;
        long delta;

        if (loggingEnabled) {
            currentMils = System.currentTimeMillis();
            // The delta is measured from the previous timing call, and startTime then restarts so
            // the next call measures from here. error must be non-null, because getMessage is
            // called on it.
            delta = currentMils - startTime;
            startTime = System.currentTimeMillis();
            ste = Thread.currentThread()
                    .getStackTrace();
            text = "timetrace--[file:method:line:ms:args]--["
                    + delta
                    + ":"
                    + ste[3].getFileName()
                    + ":"
                    + ste[3].getMethodName()
                    + ":"
                    + ste[3].getLineNumber()
                    + formatArgs(error.getMessage())
                    + "]";
            if (fileLogging) {
                FileLogger.getInstance()
                        .write("timetrace", text);
            }
            if (logcatEnabled && text != null) {
                Log.d("timetrace", text);
            }

        }
    }

    public static void timeTraceIf(final boolean condition, String... textInput) {
        String text;
        long currentMils;
        long delta;
        StackTraceElement[] ste;

        // Both the condition and the master switch must hold. When the condition is false,
        // startTime is not reset, so the next timing call measures across this one.
        if (condition && loggingEnabled) {
            currentMils = System.currentTimeMillis();
            delta = currentMils - startTime;
            startTime = System.currentTimeMillis();
            ste = Thread.currentThread()
                    .getStackTrace();
            // For a 120 ms interval on the main thread this yields, for example,
            // "timetrace--[isInMainThread:ms:file:method:line:args]--[yes:120:Foo.java:load:42 :
            // step1 ]".
            text = "timetrace"
                    + "--[isInMainThread:ms:file:method:line:args]--"
                    + "["
                    + (UtilsThread.isMainThread() ? "yes" : "no")
                    + ":"
                    + delta
                    + ""
                    + ":"
                    + ste[3].getFileName()
                    + ":"
                    + ste[3].getMethodName()
                    + ":"
                    + ste[3].getLineNumber()
                    + formatArgs(textInput)
                    + "]";
            if (fileLogging) {
                FileLogger.getInstance()
                        .write("timetrace", text);
            }
            if (logcatEnabled && text != null) {
                Log.d("timetrace", text);
            }

        }
    }

    public static void timeTraceInMain(String... textInput) {
        String text;
        long currentMils;
        long delta;
        StackTraceElement[] ste;

        // Logs whenever the master switch is on, from any thread; the main-thread check only fills
        // the yes/no field.
        if (loggingEnabled) {
            currentMils = System.currentTimeMillis();
            delta = currentMils - startTime;
            startTime = System.currentTimeMillis();
            ste = Thread.currentThread()
                    .getStackTrace();
            text = "timetrace"
                    + "--[isInMainThread:ms:file:method:line:args]-"
                    + "["
                    + (UtilsThread.isMainThread() ? "yes" : "no")
                    + ":"
                    + delta
                    + ""
                    + ":"
                    + ste[3].getFileName()
                    + ":"
                    + ste[3].getMethodName()
                    + ":"
                    + ste[3].getLineNumber()
                    + formatArgs(textInput)
                    + "]";
            if (fileLogging) {
                FileLogger.getInstance()
                        .write("timetrace", text);
            }
            if (logcatEnabled && text != null) {
                Log.d("timetrace", text);
            }
        }
    }

    public static void timeTraceArgs(String... textInput) {
        String text;
        long currentMils, delta;
        StackTraceElement[] ste;

        if (loggingEnabled) {
            currentMils = System.currentTimeMillis();
            delta = currentMils - startTime;
            // Shares startTime with the other timing methods, so calls to different timeTrace
            // variants measure against each other.
            startTime = System.currentTimeMillis();
            ste = Thread.currentThread()
                    .getStackTrace();
            text = "timetrace"
                    + "--[file:method:line:ms:args]--["
                    + delta
                    + ""
                    + ":"
                    + ste[3].getFileName()
                    + ":"
                    + ste[3].getMethodName()
                    + ":"
                    + ste[3].getLineNumber()
                    + formatArgs(textInput)
                    + "]";
            if (fileLogging) {
                FileLogger.getInstance()
                        .write("timetrace", text);
            }
            if (logcatEnabled && text != null) {
                Log.d("timetrace", text);
            }
        }
    }

    /**
     * Returns "" when there are no arguments; otherwise returns " : " followed by each argument
     * plus a space. For example, ("a","b") gives " : a b ", and null elements print as "null".
     */
    private static String formatArgs(String... text) {
        String result = "";

        if (text != null && text.length > 0) {
            result += " : ";
            for (String s : text) {
                result += s + " ";
            }
        }

        return result;
    }

    private static String joinObjects(Object... items) {
        String result;
        StringBuffer buffer;

        // A call with no items produces an empty message.
        if (items.length == 0) {
            result = "";
        } else {
            // The capacity is only an initial size hint of 8 characters per item plus 8; the
            // buffer grows as needed.
            buffer = new StringBuffer(8 + items.length * 8);
            boolean first = true;
            for (Object item : items) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(" ");
                }
                buffer.append(stringify(item));
            }
            result = buffer.toString();
        }

        return result;
    }

    private static String stringify(Object o) {
        String result;
        StringWriter stringWriter;
        Throwable throwable;

        if (o == null) {
            result = "null";
        } else if (o instanceof Throwable) {
            throwable = (Throwable) o;
            stringWriter = new StringWriter(128);
            throwable.printStackTrace(new PrintWriter(stringWriter));
            result = stringWriter.toString();
        } else if (o instanceof String) {
            result = (String) o;
        } else {
            result = o.toString();
        }

        return result;
    }

    /**
     * Pushes FileLogger's buffered lines to disk; without this call, recent lines stay in memory
     * until the next rotation.
     */
    public static void flushFile() {
        fileLogger.flush();
    }

    public void logVerbose(String pTag, final String pText) {
        // Logs only when both the global switch and this object's enabled flag are set.
        if (loggingEnabled && this.enabled) {

            if (fileLogging) {
                Log.v(pTag, pText);
            }

            if (logcatEnabled) {
                fileLogger.write(pTag, pText);
            }
        }
    }

    public void logDebug(String pTag, final String pText) {
        if (loggingEnabled && this.enabled) {
            if (fileLogging) {
                Log.d(pTag, pText);
            }

            if (logcatEnabled) {
                fileLogger.write(pTag, pText);
            }
        }
    }

    public void logError(String pTag, final String pText) {
        if (loggingEnabled && this.enabled) {

            if (fileLogging) {
                Log.e(pTag, pText);
            }

            if (logcatEnabled) {
                fileLogger.write(pTag, pText);
            }
        }

    }
}
