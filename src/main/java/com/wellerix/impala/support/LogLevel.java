package com.wellerix.impala.support;

/**
 * Log levels; the ordinal is the value of the LogLevel connection property (0 = off, 6 = trace).
 */
public enum LogLevel
{
    /**
     * The ordinal is the property value, so levels must not be reordered or inserted.
     */
    OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE
}
