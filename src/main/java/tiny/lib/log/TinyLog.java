package tiny.lib.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.LinkedList;

import tiny.lib.misc.embedded.ResourceUtils;

/**
 * Simple logging
 */
public final class TinyLog
{
    /**
     * Each flag mirrors one threshold of the numeric level and is set only by setLevel, so
     * assigning level directly would leave these flags stale.
     */
    public static boolean debugEnabled;
    public static boolean verboseEnabled;
    public static boolean infoEnabled;
    public static boolean warnEnabled;
    public static boolean errorEnabled;

    private final static Object lock = new Object();

    public static String tag = "TinyLogDefault";

    private static Context context = null;
    /**
     * Larger values are more verbose: 10 error, 20 warn, 30 info, 40 verbose, 50 debug, so 50
     * enables every level.
     */
    private static int level = 50;
    /**
     * Ring buffer of recent lines, guarded by lock and trimmed to CrashHandler.maxLines in
     * appendEntry.
     */
    static LinkedList<LogEntry> entries = new LinkedList<LogEntry>();

    private static boolean bufferEnabled = false;
    private static String separator = ": ";

    static {
        // Run through setLevel so the enabled flags match the initial level of 50.
        setLevel(50);
    }

    // ====================================== REGION_BEGIN: log statements ==================================================================================

    private static boolean pendingFlag;
    private static Throwable pendingError;

    /**
     * Stores the error and its native flag as a pair; a later call replaces both.
     */
    static void setPendingError(Throwable error, boolean fromNative) {
        pendingError = error;
        pendingFlag = fromNative;
    }

    public static void excludeClass(Class<?> clazz) {
        CrashHandler.registerExtraReporter(clazz);
    }

    /**
     * Never throws on a bad format: a null message becomes "emptyMessage" and a formatting failure
     * is logged in place of the text, so the report still goes out.
     */
    public static void reportError(String message, Object... args) {
        String fullMessage = "emptyMessage";
        if (message != null) {
            try {
                fullMessage = String.format(message, args);
            } catch (Throwable th) {
                fullMessage = "exception during formatting message: " + th.getMessage();
            }
        }
        Log.e(tag, fullMessage);
        CrashHandler.reportCrashQuietly(context, new AssertionError(fullMessage), true);
    }

    public static void reportException(String message, Throwable throwable, Object... args) {
        String fullMessage = "emptyMessage";
        if (message != null) {
            try {
                fullMessage = String.format(message, args);
            } catch (Throwable th) {
                fullMessage = "exception during formatting message: " + th.getMessage();
            }
        }
        Log.e(tag, fullMessage, throwable);
        // The original throwable is kept as the cause, so the report holds both the formatted text
        // and the real stack trace.
        CrashHandler.reportCrashQuietly(context, new RuntimeException(fullMessage, throwable), true);
    }

    /**
     * Format arguments are only evaluated into text when the condition fails.
     */
    public static void checkCondition(boolean condition, String message, Object... args) {
        if (!condition) {
            reportError(message, args);
        }
    }

    /**
     * When message holds a '%', text is inserted as the first format argument ahead of args, so
     * message("%s=%d", "x", 5) gives "x=5". Without a '%', text itself is the format and is
     * appended after the separator, as "msg: x=5". Only conversion mismatches are caught; other
     * format errors propagate.
     */
    private static String formatMessage(String message, String text, Object... args) {
        String result = null;
        try {
            if (message != null && message.contains("%")) {
                if (args != null && args.length > 0) {
                    // Shift args one slot right so text fills the first placeholder: args [5]
                    // becomes ["x", 5].
                    Object[] args2 = new Object[args.length + 1];
                    System.arraycopy(args, 0, args2, 1, args.length);
                    args2[0] = text;
                    result = String.format(message, args2);
                } else {
                    result = String.format(message, text);
                }
            } else {
                result = message + separator + String.format(text, args);
            }
        } catch (IllegalFormatConversionException ex) {
            result = "Format exception with message '" + ex.getMessage() + "' while formating ('" + message + "', '" + text + "', "
                    + (args != null ? Arrays.toString(args) : "null") + ")";
        }
        return result;
    }

    // ====================================== REGION_BEGIN: debug ===========================================================================================

    /**
     * Output format string into debug level of log. Short version, with no extra data, like class name or timestamp
     *
     * @param message message format to report
     * @param args    format arguments
     * @see java.util.Formatter
     */
    public static void debugFormatted(String message, Object... args) {
        // Unlike formatMessage, this formats without a catch, so a bad pattern or a null message
        // throws to the caller.
        if (level >= 50) {
            message = String.format(message, args);
            Log.d(tag, message);
            if (bufferEnabled) {
                appendEntry(50, message);
            }
        }
    }

    /**
     * Output message and arg into debug level of log. Short version, with no extra data, like class name or timestamp
     *
     * @param message message format to report
     * @param arg     message argument
     */
    public static void debugWithArg(String message, String arg) {
        if (level >= 50) {
            message = formatMessage(message, arg, (Object[]) null);
            Log.d(tag, message);
            if (bufferEnabled) {
                appendEntry(50, message);
            }
        }
    }

    /**
     * Output message and arguments into debug level of log. Log.d version
     *
     * @param message   message format to report
     * @param text      simple message or message format (if additional args passed)
     * @param arguments message format arguments
     * @see java.util.Formatter
     * @see Log#d(String, String)
     */
    public static void debugWithArgs(String message, String text, Object... arguments) {
        if (level >= 50) {
            message = formatMessage(message, text, arguments);
            Log.d(tag, message);
            if (bufferEnabled) {
                appendEntry(50, message);
            }
        }
    }

    /**
     * Output simple message and arguments into debug level of log, append to this stacktrace from specified throwable.
     *
     * @param message   message format to report
     * @param text      simple message or message format (if additional args passed)
     * @param throwable exception to append it's stacktrace
     * @param arguments message format arguments
     * @see Log#d(String, String, Throwable)
     */
    public static void debugWithException(String message, String text, Throwable throwable, Object... arguments) {
        if (level >= 50) {
            // The text is joined to the message before formatting, so '%' in either part consumes
            // arguments.
            message = String.format(message + separator + text, arguments);
            Log.d(tag, message, throwable);
            // Buffered at error level 10 and regardless of bufferEnabled, unlike the other debug
            // methods.
            appendEntry(10, message);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    // ====================================== REGION_END: debug =============================================================================================

    // ====================================== REGION_BEGIN: error ===========================================================================================

    /**
     * Output message and arg into error level of log. Log.e version
     *
     * @param message message format to report
     * @param arg     message argument
     * @see Log#e(String, String)
     */
    public static void errorWithArg(String message, String arg) {
        if (level >= 10) {
            message = formatMessage(message, arg, (Object[]) null);
            Log.e(tag, message);
            if (bufferEnabled) {
                appendEntry(10, message);
            }
        }
    }

    /**
     * Output format string into error level of log. Short version, with no extra data, like class name or timestamp
     *
     * @param message message format to report
     * @param args    format arguments
     * @see Log#e(String, String)
     * @see java.util.Formatter
     */
    public static void errorFormatted(String message, Object... args) {
        if (level >= 10) {
            message = String.format(message, args);
            Log.e(tag, message);
            // Error lines are buffered even when bufferEnabled is false.
            appendEntry(10, message);
        }
    }

    /**
     * Output simple message into error level of log with exception stacktrace.
     *
     * @param message   simple message
     * @param throwable exception throwable
     * @see Log#e(String, String, Throwable)
     */
    public static void errorWithThrowable(String message, Throwable throwable) {
        if (level >= 10) {
            // printThrowable is used instead of Log.e with a throwable so the whole cause chain is
            // emitted in chunks that fit one logcat entry.
            Log.e(tag, message);
            printThrowable(Log.ERROR, tag, throwable);
            appendEntry(10, message);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    /**
     * Output message and arguments into error level of log
     *
     * @param message   message format to report
     * @param text      simple message or message format (if additional args passed)
     * @param arguments message format arguments
     * @see Log#e(String, String)
     * @see java.util.Formatter
     */
    public static void errorWithArgs(String message, String text, Object... arguments) {
        if (level >= 10) {
            message = formatMessage(message, text, arguments);
            Log.e(tag, message);
            appendEntry(10, message);
        }
    }

    /**
     * Output simple message and arguments into error level of log
     *
     * @param message   single text message to report
     * @param text      simple message or message format (if additional args passed)
     * @param throwable exception throwable
     * @see Log#e(String, String, Throwable)
     */
    public static void errorWithArgAndThrowable(String message, String text, Throwable throwable) {
        if (level >= 10) {
            Log.e(tag, message + separator + text);
            printThrowable(Log.ERROR, tag, throwable);
            // Only text goes to the buffer, without the message prefix that went to logcat.
            appendEntry(10, text);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    /**
     * Output simple message and arguments into error level of log with exception stacktrace.
     *
     * @param message   message format to report
     * @param throwable exception to append it's stacktrace
     * @param args      message format arguments
     * @see Log#e(String, String, Throwable)
     * @see java.util.Formatter
     */
    public static void errorWithThrowableFormatted(String message, Throwable throwable, Object... args) {
        if (level >= 10) {
            message = String.format(message, args);
            Log.e(tag, message);
            printThrowable(Log.ERROR, tag, throwable);
            appendEntry(10, message);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    /**
     * Output simple message and arguments into error level of log with exception stacktrace.
     *
     * @param message   message format to report
     * @param text      simple message or message format (if additional args passed)
     * @param throwable exception to append it's stacktrace
     * @param args      message format arguments
     * @see Log#e(String, String, Throwable)
     * @see java.util.Formatter
     */
    public static void errorWithArgThrowableFormatted(String message, String text, Throwable throwable, Object... args) {
        if (level >= 10) {
            // Only text is a format; message is concatenated unformatted, so a '%' in message is
            // printed as is.
            String str = message + separator + String.format(text, args);
            Log.e(tag, str);
            printThrowable(Log.ERROR, tag, throwable);
            appendEntry(10, str);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    /**
     * Renders the throwable and its whole cause chain, each cause indented one extra space deeper.
     */
    public static String stackTraceToString(Throwable th) {
        StringBuilder sb = new StringBuilder();
        appendThrowableWithCauses(sb, "", th);
        return sb.toString();
    }

    /**
     * Splits output so no single Log.println gets more than about 4000 characters, grouping whole
     * throwables per call. A single throwable longer than the limit is still printed in one call.
     */
    private static void printThrowable(int level, String tag, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        StringBuilder dest = new StringBuilder();
        StringBuilder indent = new StringBuilder();
        int maxLength = 4000;
        Throwable th = throwable;
        while (th != null) {
            appendThrowable(dest, indent.toString(), th);
            // Flush what is gathered before adding a throwable that would push the chunk over the
            // limit.
            if (sb.length() + dest.length() > maxLength) {
                if (sb.length() > 0) {
                    Log.println(level, tag, sb.toString());
                }
                sb.setLength(0);
            }
            sb.append(dest.toString());
            dest.setLength(0);
            th = th.getCause();
            if (th != null) {
                // This separator is written into dest, so it travels with the next cause and is
                // counted against the limit together with it.
                dest.append(indent).append("in case of: \n");
                indent.append(" ");
            }
        }
        if (sb.length() > 0) {
            Log.println(level, tag, sb.toString());
        }
    }

    private static void appendThrowable(StringBuilder dest, String indent, Throwable th) {
        dest.append(indent)
                .append("Exception ").append(th.getClass().getName())
                .append(" with message '").append(th.getMessage()).append("'\n");
        StackTraceElement[] elements = th.getStackTrace();
        appendStackTrace(dest, indent, elements);
    }

    private static void appendStackTrace(StringBuilder dest, String indent,
            StackTraceElement[] elements) {
        for (StackTraceElement element : elements) {
            dest.append(indent);
            dest.append(" ");
            dest.append("at ");
            dest.append(element.getClassName());
            dest.append(".");
            dest.append(element.getMethodName());
            dest.append("(").append(element.getFileName()).append(":")
                    .append(Integer.toString(element.getLineNumber())).append(")").append("\n");
        }
    }

    /**
     * Recurses once per cause, so the depth equals the length of the cause chain. Unlike
     * appendThrowable, the header line is not indented.
     */
    private static void appendThrowableWithCauses(StringBuilder dest, String indent, Throwable th) {
        dest.append("Exception ").append(th.getClass().getName());
        dest.append(" with message '").append(th.getMessage()).append("'").append("\n");
        StackTraceElement[] elements = th.getStackTrace();
        appendStackTrace(dest, indent, elements);
        Throwable next = th.getCause();
        if (next != null) {
            dest.append(indent);
            dest.append(" ");
            dest.append("in case of ");
            // Each nested cause gets one more leading space, for example " at" then "  at".
            indent += " ";
            appendThrowableWithCauses(dest, indent, next);
        }
    }

    // ====================================== REGION_BEGIN: info ============================================================================================

    /**
     * Output simple message and arg into info level of log
     *
     * @param message message format to report
     * @param arg     message argument
     * @see Log#i(String, String)
     */
    public static void infoWithArg(String message, String arg) {
        if (level >= 30) {
            message = formatMessage(message, arg, (Object[]) null);
            Log.i(tag, message);
            if (bufferEnabled) {
                appendEntry(30, message);
            }
        }
    }

    /**
     * Output format string into info level of log. Short version, with no extra data, like class name or timestamp
     *
     * @param message message format to report
     * @param args    format arguments
     */
    public static void infoFormatted(String message, Object... args) {
        if (level >= 30) {
            message = String.format(message, args);
            Log.i(tag, message);
            if (bufferEnabled) {
                appendEntry(30, message);
            }
        }
    }

    // ====================================== REGION_BEGIN: reporting =======================================================================================

    /**
     * Initialize logging features
     *
     * @param context context for initialization
     * @param extra   additional class registered with the crash handler
     */
    public static void initialize(Context context, Class<?> extra) {
        // A null context keeps whatever context was attached before, and the crash handler is
        // installed with it.
        if (context != null) {
            attachContext(context);
        }
        if (extra != null) {
            CrashHandler.registerExtraReporter(extra);
        }
        CrashHandler.install(TinyLog.context);
    }

    /**
     * Report an exception with the given message
     *
     * @param context     context for the report
     * @param messageText message text to log
     */
    public static void logToContext(Context context, String messageText, Object... arguments) {
        String message = "null";
        if (messageText != null) {
            // A null messageText becomes the text "null"; a bad pattern throws here, before any
            // report is made.
            message = String.format(messageText, arguments);
        }
        CrashHandler.reportCrash(context, new LogException(message));
    }

    /**
     * Report an exception with the given message silently
     *
     * @param context     context for the report
     * @param messageText message text to log
     */
    public static void logToContextSilently(Context context, String messageText,
            Object... arguments) {
        String message = "null";
        if (messageText != null) {
            message = String.format(messageText, arguments);
        }
        CrashHandler.reportCrashWithUi(context, new LogException(message), false);
    }

    // ====================================== REGION_BEGIN: warn ============================================================================================

    /**
     * Output message and argument into warn level of log. Log.w version
     *
     * @param message warning message format to report
     * @param arg     message argument
     * @see Log#w(String, String)
     */
    public static void warnWithArg(String message, String arg) {
        if (level >= 20) {
            message = formatMessage(message, arg, (Object[]) null);
            Log.w(tag, message);
            if (bufferEnabled) {
                appendEntry(20, message);
            }
        }
    }

    /**
     * Output warning message into warn level of log. Short version, no extra data, just message
     *
     * @param message warning message format to report
     * @param args    message format arguments
     * @see java.util.Formatter
     */
    public static void warnFormatted(String message, Object... args) {
        if (level >= 20) {
            message = String.format(message, args);
            Log.w(tag, message);
            if (bufferEnabled) {
                appendEntry(20, message);
            }
        }
    }

    /**
     * Output warning super message and arguments into warn level of log. Log.w version
     *
     * @param message superMessage format to report
     * @param text    message
     * @param args    format arguments
     * @see Log#w(String, String)
     * @see java.util.Formatter
     */
    public static void warnWithArgs(String message, String text, Object... args) {
        if (level >= 20) {
            message = formatMessage(message, text, args);
            Log.w(tag, message);
            if (bufferEnabled) {
                appendEntry(20, message);
            }
        }
    }

    /**
     * Output warning super message and exception stacktrace into warn level of log. Log.w version
     *
     * @param message   superMessage format to report
     * @param throwable exception throwable
     * @param args      format arguments
     * @see Log#w(String, String, Throwable)
     * @see java.util.Formatter
     */
    public static void warnWithThrowable(String message, Throwable throwable, Object... args) {
        if (level >= 20) {
            message = String.format(message, args);
            Log.w(tag, message, throwable);
            // Buffered at error level 10 even though the output goes to warn, and regardless of
            // bufferEnabled.
            appendEntry(10, message);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    /**
     * Output warning super message with exception stacktrace into warn level of log. Log.w version
     *
     * @param message   superMessage format to report
     * @param text      text from message format like "exception text: %s" which is placed after message text, separated by ":"
     * @param throwable exception throwable
     * @param args      format arguments
     * @see Log#w(String, String, Throwable)
     * @see java.util.Formatter
     */
    public static void warnWithArgThrowable(String message, String text, Throwable throwable,
            Object... args) {
        if (level >= 20) {
            message = String.format(message + separator + text, args);
            Log.w(tag, message, throwable);
            appendEntry(10, message);
            appendEntry(10, stackTraceToString(throwable));
        }
    }

    // ====================================== REGION_BEGIN: buffer logic ====================================================================================

    /**
     * Append LogEntry into circular log buffer
     *
     * @param level   LogEntry level (debug, info, etc)
     * @param message message to append
     */
    private static void appendEntry(int level, String message) {
        // Shared with attachContext; callers from any thread reach here.
        synchronized (lock) {
            entries.add(new LogEntry(level, message));
            // Drops the oldest lines first, so the buffer keeps only the newest maxLines entries.
            while (entries.size() > CrashHandler.maxLines) {
                entries.removeFirst();
            }
        }
    }

    // ====================================== REGION_BEGIN: initialization ==================================================================================

    /**
     * in case resources keys specified below TinyLog will reinitialize some of it's parameters
     */
    private static void applyConfigOverrides() {
        if (context != null) {
            String newTag = ResourceUtils.getStringOr(context, "log_override_tag", null);
            // With no override, the tag is the last package segment, such as "com.example.player"
            // becoming "player". A segment under 5 characters falls back to the full package name.
            if (newTag == null || newTag.length() == 0) {
                String pkg = context.getPackageName();
                int pos = pkg.lastIndexOf(".");
                if (pos < 0) {
                    newTag = pkg;
                } else {
                    newTag = pkg.substring(pos + 1, pkg.length());
                    if (newTag.length() < 5) {
                        newTag = pkg;
                    }
                }
            }
            tag = newTag;

            // A negative default means the resource is absent, so a stored level of 0 still
            // applies.
            int level = ResourceUtils.getIntegerOr(context, "log_override_level", -1);
            if (level >= 0) {
                setLevel(level);
            }
        }
    }

    public static void setLevel(int level) {
        TinyLog.level = level;
        debugEnabled = level >= 50;
        verboseEnabled = level >= 40;
        infoEnabled = level >= 30;
        warnEnabled = level >= 20;
        errorEnabled = level >= 10;
    }

    public static void attachContext(Context context) {
        if (context != null) {
            synchronized (lock) {
                // The application context is kept so a short-lived component passed in is not held
                // by this static field.
                TinyLog.context = context.getApplicationContext();
                applyConfigOverrides();
            }
        }
    }

    // ====================================== REGION_BEGIN: utility =========================================================================================

    static class LogException extends Exception {
        public LogException(String message) {
            super(message);
        }
    }

    public static File getLogFile() {
        return CrashHandler.getCrashDir();
    }

    public static void initializeSimple(Context context) {
        initialize(context, null);
    }

    public interface LogFileWriter {

        public boolean isReady();

        /**
         * Write logs callback. May save one or more files
         *
         * @param targetFile first file to write logs into
         * @param writer     stream writer
         * @return list of saved files
         */
        public File[] writeLogs(File targetFile, BufferedWriter writer);
    }

    // ====================================== REGION_BEGIN: log entry ========================================================================================

    static class LogEntry {

        /**
         * SimpleDateFormat is not thread safe and this instance is shared; toString calls are not
         * synchronized.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
                "MM-dd HH:mm:ss.SSS");

        private final long timeMillis;
        private final String message;
        private final int level;
        /**
         * Filled lazily on first toString, since the entry's fields never change after
         * construction.
         */
        private String cachedText;
        public final String threadName;
        public final long threadId;

        LogEntry(int level, String message) {
            super();
            this.message = message;
            this.timeMillis = System.currentTimeMillis();
            this.level = level;
            Thread currentThread = Thread.currentThread();
            this.threadName = currentThread.getName();
            this.threadId = currentThread.getId();
        }

        @Override
        public String toString() {
            if (cachedText == null) {
                String levelString = "U";
                // Levels outside the known set print as "U".
                switch (level) {
                    case 50:
                        levelString = "D";
                        break;
                    case 40:
                        levelString = "V";
                        break;
                    case 30:
                        levelString = "I";
                        break;
                    case 20:
                        levelString = "W";
                        break;
                    case 10:
                        levelString = "E";
                        break;
                    case 0:
                        levelString = "A";
                        break;
                }

                cachedText =
                        levelString + "/ " + DATE_FORMAT.format(new Date(this.timeMillis)) + ": "
                                + this.message;
            }
            return cachedText;
        }
    }
}
