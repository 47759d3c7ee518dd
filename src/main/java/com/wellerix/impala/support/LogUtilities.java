/*
 * Writes log entries to an ILogger at a fixed level per helper; each helper first checks that the
 * logger is non-null and the level enabled, so nothing is formatted when logging is off. Every
 * entry is prefixed with the class and method of the helper's caller, taken from the thread's
 * stack trace, and objects, arrays and throwables are turned into text by one shared routine.
 * configure maps the LogLevel and LogPath settings onto a logger.
 */
package com.wellerix.impala.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;

/**
 * Static helpers that write to an ILogger; the caller's class and method prefix every entry.
 * They accept a null logger.
 */
public final class LogUtilities
{
    /**
     * Connection property with the log level, 0 (off) to 6 (trace); see LogLevel.
     */
    public static final String LOG_LEVEL_KEY = "LogLevel";

    /**
     * Connection property with the directory of the log file.
     */
    public static final String LOG_PATH_KEY = "LogPath";

    private LogUtilities()
    {
    }

    /**
     * Applies the LogLevel and LogPath settings to the log (the connection settings, whose keys
     * match without regard to case).
     */
    public static void configure(ILogger log, Map<String, String> settings)
    {
        if (null == log)
        {
            return;
        }
        // settings must not be null when log is set; the path is trimmed and passed on even when
        // it ends up empty.
        String path = settings.get(LOG_PATH_KEY);
        if (null != path)
        {
            log.setLogPath(path.trim());
        }
        // A missing level becomes the text "null", which matches no level, so the logger keeps its
        // current level.
        String level = String.valueOf(settings.get(LOG_LEVEL_KEY)).trim();
        for (LogLevel l : LogLevel.values())
        {
            // Accepts a level name in any case or its ordinal, so "info" and "4" both select INFO.
            if (l.name().equalsIgnoreCase(level) || String.valueOf(l.ordinal()).equals(level))
            {
                log.setLogLevel(l);
            }
        }
    }

    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        if (enabled(log, LogLevel.TRACE))
        {
            StringBuilder sb = new StringBuilder("+++++ enter +++++");
            for (int i = 0; null != args && i < args.length; i++)
            {
                // Arguments are joined as "+++++ enter +++++ a, b", each converted by toText.
                sb.append(0 == i ? " " : ", ").append(toText(args[i]));
            }
            write(log, LogLevel.TRACE, sb.toString());
        }
    }

    public static void logFunctionEntranceOneLong(ILogger log, long arg)
    {
        if (enabled(log, LogLevel.TRACE))
        {
            write(log, LogLevel.TRACE, "+++++ enter +++++ " + arg);
        }
    }

    public static void logFunctionEntranceOneObj(ILogger log, Object arg)
    {
        if (enabled(log, LogLevel.TRACE))
        {
            write(log, LogLevel.TRACE, "+++++ enter +++++ " + toText(arg));
        }
    }

    public static void logTrace(String message, ILogger log)
    {
        if (enabled(log, LogLevel.TRACE))
        {
            write(log, LogLevel.TRACE, message);
        }
    }

    public static void logDebug(String message, ILogger log)
    {
        if (enabled(log, LogLevel.DEBUG))
        {
            write(log, LogLevel.DEBUG, message);
        }
    }

    public static void logInfo(String message, ILogger log)
    {
        if (enabled(log, LogLevel.INFO))
        {
            write(log, LogLevel.INFO, message);
        }
    }

    public static void logWarning(String message, ILogger log)
    {
        if (enabled(log, LogLevel.WARNING))
        {
            write(log, LogLevel.WARNING, message);
        }
    }

    public static void logWarning(Throwable e, ILogger log)
    {
        if (enabled(log, LogLevel.WARNING))
        {
            write(log, LogLevel.WARNING, toText(e));
        }
    }

    public static void logError(String message, ILogger log)
    {
        if (enabled(log, LogLevel.ERROR))
        {
            write(log, LogLevel.ERROR, message);
        }
    }

    public static void logError(Throwable e, ILogger log)
    {
        if (enabled(log, LogLevel.ERROR))
        {
            write(log, LogLevel.ERROR, toText(e));
        }
    }

    private static boolean enabled(ILogger log, LogLevel level)
    {
        return null != log && log.isEnabled(level);
    }

    private static void write(ILogger log, LogLevel level, String message)
    {
        // [0] getStackTrace, [1] write, [2] the LogUtilities method, [3] its caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 3 is the right frame only while every public helper calls write directly; an extra
        // method in between would log the wrong caller. A shorter stack, which a VM may return,
        // leaves the prefix empty.
        String where = (stack.length > 3) ? stack[3].getClassName() + "." + stack[3].getMethodName() : "";
        log.log(level, where + ": " + message);
    }

    private static String toText(Object o)
    {
        if (o instanceof Throwable)
        {
            // A throwable is logged with its full stack trace, not only its message.
            StringWriter sw = new StringWriter();
            ((Throwable) o).printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        if (null != o && o.getClass().isArray())
        {
            // Wrapping the array in an Object[] lets deepToString handle primitive and nested
            // arrays alike; the outer brackets are then cut, so int[]{1, 2} becomes "[1, 2]".
            String s = Arrays.deepToString(new Object[] { o });
            return s.substring(1, s.length() - 1);
        }
        return String.valueOf(o);
    }
}
