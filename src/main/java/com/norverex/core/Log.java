/*
 * Two pieces of static state are shared by every caller in the process: the four level switches
 * and one optional Logger. The setters may be called at any time and take effect on the next log
 * call. Each level method first checks its own switch, so a disabled level writes nothing. It then
 * either forwards the line to the Logger or prints it to System.err with the level letter as a
 * prefix, for example "W/Net: timeout".
 */
package com.norverex.core;

/**
 * Level-gated logging facade for the core. Errors are logged by default; verbose, debug and
 * warning output is off until enabled. Output goes to the plugged-in Logger, or to System.err while none
 * is set.
 */
public final class Log {

    /**
     * Receives the log lines that pass the level gates. The throwable of e may be null.
     */
    public interface Logger {
        void v(String tag, String msg);

        void d(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg, Throwable tr);
    }

    /**
     * Null until setLogger is called; passing null later brings back the System.err fallback.
     */
    private static Logger sLogger = null;

    private static boolean sLogErrors = true;

    private static boolean sLogWarnings = false;

    private static boolean sLogDebug = false;

    private static boolean sLogVerbose = false;

    private Log() {
    }

    public static void setLogger(final Logger logger) {
        sLogger = logger;
    }

    public static void setLogErrors(final boolean enabled) {
        sLogErrors = enabled;
    }

    public static void setLogWarnings(final boolean enabled) {
        sLogWarnings = enabled;
    }

    public static void setLogDebug(final boolean enabled) {
        sLogDebug = enabled;
    }

    public static void setLogVerbose(final boolean enabled) {
        sLogVerbose = enabled;
    }

    public static void v(final String tag, final String msg) {
        if (sLogVerbose) {
            // Read once into a local, so a setLogger(null) from another thread between the null
            // check and the call cannot cause a NullPointerException.
            final Logger logger = sLogger;
            if (logger != null) {
                logger.v(tag, msg);
            } else {
                System.err.println("V/" + tag + ": " + msg);
            }
        }
    }

    public static void d(final String tag, final String msg) {
        if (sLogDebug) {
            final Logger logger = sLogger;
            if (logger != null) {
                logger.d(tag, msg);
            } else {
                System.err.println("D/" + tag + ": " + msg);
            }
        }
    }

    public static void w(final String tag, final String msg) {
        if (sLogWarnings) {
            final Logger logger = sLogger;
            if (logger != null) {
                logger.w(tag, msg);
            } else {
                System.err.println("W/" + tag + ": " + msg);
            }
        }
    }

    public static void e(final String tag, final String msg) {
        // Passes a null throwable, so a plugged-in Logger receives null and the fallback prints no
        // stack trace.
        e(tag, msg, null);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        if (sLogErrors) {
            final Logger logger = sLogger;
            if (logger != null) {
                logger.e(tag, msg, tr);
            } else {
                // Without a Logger, the stack trace follows the line on System.err; with one, the
                // Logger alone decides what to do with the throwable.
                System.err.println("E/" + tag + ": " + msg);
                if (tr != null) {
                    tr.printStackTrace();
                }
            }
        }
    }
}
