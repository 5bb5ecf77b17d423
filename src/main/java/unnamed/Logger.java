/*
 * Sends each message to android.util.Log and, once initFileLogging has installed a FileHandler,
 * also to a java.util.logging logger named "cloudPlayer" that writes rotating files. The level
 * methods map to Log.d, i, w and e and to FINE, INFO, WARNING and SEVERE. The short aliases d,
 * log, e, errorWithCause and exception only forward to them. The handler fields are set only
 * inside initFileLogging; before it has run, lines reach only logcat.
 */
package unnamed;

import android.util.Log;

import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The app's log: every line goes to android.util.Log and, once initFileLogging has run, to
 * rotating log files (the pattern's %g is the generation, %u the unique number).
 */
public final class Logger {
    /**
     * Handlers added to this named logger stay on it, which is why initFileLogging removes and
     * closes the old handler before adding a new one.
     */
    private static final java.util.logging.Logger fileLog = java.util.logging.Logger.getLogger("cloudPlayer");
    private static FileHandler fileHandler;
    private static String filePattern;

    private Logger() {
    }

    public static synchronized void initFileLogging(String pattern) throws java.io.IOException {
        if (fileHandler != null) {
            // Calling again with the same pattern does nothing, so repeated calls never attach a
            // second handler that would write every line twice.
            if (pattern.equals(filePattern)) {
                return;
            }
            // set up again for another files root: later lines go there
            fileLog.removeHandler(fileHandler);
            fileHandler.close();
        }
        // Five files of 512 KB each, appended to across starts.
        FileHandler handler = new FileHandler(pattern, 512 * 1024, 5, true);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringBuilder sb = new StringBuilder();
                // Each record becomes one line: month-day and time with milliseconds, then the
                // level name, then the "tag: msg" text that toFile built. No year is written.
                sb.append(new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date(r.getMillis())))
                        .append(' ').append(r.getLevel().getName()).append(' ').append(r.getMessage()).append('\n');
                // A logged Throwable adds its full stack trace below the line.
                if (r.getThrown() != null) {
                    sb.append(Log.getStackTraceString(r.getThrown())).append('\n');
                }
                return sb.toString();
            }
        });
        // With parent handlers off, file records don't also go to the root logger's console
        // handler. Level.ALL lets the FINE records from debug through, which the inherited INFO
        // level would drop.
        fileLog.setUseParentHandlers(false);
        fileLog.setLevel(Level.ALL);
        fileLog.addHandler(handler);
        fileHandler = handler;
        filePattern = pattern;
    }

    private static void toFile(Level level, String tag, String msg, Throwable t) {
        // Until a handler is installed, nothing reaches the file logger and the tag and message
        // are never joined.
        if (fileHandler != null) {
            fileLog.log(level, tag + ": " + msg, t);
        }
    }

    public static void debug(String tag, String msg) {
        // String.valueOf hands a null message to logcat as the text "null".
        Log.d(tag, String.valueOf(msg));
        toFile(Level.FINE, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
        toFile(Level.FINE, tag, msg, t);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toFile(Level.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toFile(Level.WARNING, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
        toFile(Level.WARNING, tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toFile(Level.SEVERE, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        toFile(Level.SEVERE, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
