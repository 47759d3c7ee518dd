package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The DSStringCache class is the base of the string caches: each key maps to a
 * value and an expiry.
 */
public abstract class DSStringCache {

    /** The logger used by the cache. */
    protected ILogger m_logger;

    protected DSStringCache(ILogger log, boolean doNotRedactKeyStrInLogOrErrMsg,
            boolean redactValStrInLogOrErrMsg) {
        // Only the logger is kept by this base class.
        m_logger = log;
    }

    public abstract String getValue(String key) throws ErrorException;

    public abstract long getExpiry(String key) throws ErrorException;

    /**
     * Returns whether the entry was stored. DSStringMemoryCache refuses a null key or value.
     */
    public abstract boolean setValue(String key, String value, long expiry) throws ErrorException;
}
