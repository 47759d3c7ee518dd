package com.wellerix.impala.jdbc.utils;

/**
 * One entry of a string cache. Entries are equal when their keys are equal.
 */
public class DSStringCacheEntry {

    public final String key;

    public final String value;

    public final long expiry;

    public DSStringCacheEntry(String key, String value, long expiry) {
        this.key = key;
        this.value = value;
        this.expiry = expiry;
    }

    @Override
    public boolean equals(Object other) {
        // Value and expiry are ignored, so a set keeps one entry per key. A null key throws
        // NullPointerException here and in hashCode.
        return (other instanceof DSStringCacheEntry) && key.equals(((DSStringCacheEntry) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
