package com.wellerix.impala.support;

/**
 * A driver log.
 */
public interface ILogger
{
    /**
     * Callers check this before building a message, as LogUtilities does.
     */
    boolean isEnabled(LogLevel level);

    void log(LogLevel level, String message);

    void setLogLevel(LogLevel level);

    /**
     * Sets the directory the log file is written to; null or empty logs to the working directory.
     */
    void setLogPath(String path);
}
