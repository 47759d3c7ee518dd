package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DSStringMemoryCache class is a string cache held in memory.
 */
public class DSStringMemoryCache extends DSStringCache {

    /** The entries by key. */
    private Map<String, DSStringCacheEntry> m_entries = new LinkedHashMap<String, DSStringCacheEntry>();

    public DSStringMemoryCache(ILogger log, boolean doNotRedactKeyStrInLogOrErrMsg,
            boolean redactValStrInLogOrErrMsg) {
        super(log, doNotRedactKeyStrInLogOrErrMsg, redactValStrInLogOrErrMsg);
    }

    @Override
    public synchronized String getValue(String key) {
        LogUtilities.logFunctionEntrance(m_logger);
        DSStringCacheEntry entry = m_entries.get(key);
        return (null == entry) ? null : entry.value;
    }

    /**
     * @return The expiry of the key, or -1 if the key is not in the cache.
     */
    @Override
    public synchronized long getExpiry(String key) {
        LogUtilities.logFunctionEntrance(m_logger);
        DSStringCacheEntry entry = m_entries.get(key);
        // A stored expiry of -1 cannot be told apart from a missing key.
        return (null == entry) ? -1 : entry.expiry;
    }

    @Override
    public synchronized boolean setValue(String key, String value, long expiry) {
        LogUtilities.logFunctionEntrance(m_logger);
        // A null key or value is refused with false and the cache is left unchanged.
        if (null == key || null == value) {
            return false;
        }
        // Replaces any earlier value and expiry of the key; the key keeps its place in the order.
        m_entries.put(key, new DSStringCacheEntry(key, value, expiry));
        return true;
    }

    /**
     * Adds the entries whose keys are not in the cache yet.
     */
    public synchronized void addValuesWithoutReplacement(Collection<DSStringCacheEntry> entries) {
        LogUtilities.logFunctionEntrance(m_logger);
        for (DSStringCacheEntry entry : entries) {
            // An existing key keeps its value and expiry even when the given entry differs.
            if (!m_entries.containsKey(entry.key)) {
                m_entries.put(entry.key, entry);
            }
        }
    }

    /**
     * @return A copy of the entries of the cache.
     */
    public synchronized Collection<DSStringCacheEntry> getValues() {
        // Entries come in the order their keys were first added. The list is a copy and the
        // entries are immutable, so callers can use it without the lock.
        return new ArrayList<DSStringCacheEntry>(m_entries.values());
    }
}
