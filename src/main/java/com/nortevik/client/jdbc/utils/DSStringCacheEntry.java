package com.nortevik.client.jdbc.utils;

import java.util.Objects;

/**
 * One entry of a string cache; entries are equal when their keys are.
 */
public class DSStringCacheEntry {
    public final String key;
    public final String value;
    /** The expiry in milliseconds since the epoch, 0 for none. */
    public final long expiry;

    public DSStringCacheEntry(String key, String value, long expiry) {
        this.key = key;
        this.value = value;
        this.expiry = expiry;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DSStringCacheEntry) && Objects.equals(key, ((DSStringCacheEntry) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
