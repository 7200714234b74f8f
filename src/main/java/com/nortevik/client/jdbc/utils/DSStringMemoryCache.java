/*
 * Keeps string entries in a HashMap keyed by the given key, with every method synchronized on the
 * cache instance. An entry whose expiry is 0 never expires. Expired entries stay in the map:
 * getValue hides them, but getExpiry and getValues still return them.
 */
package com.nortevik.client.jdbc.utils;

import com.nortevik.client.support.ILogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A string cache held in memory.
 */
public class DSStringMemoryCache extends DSStringCache {
    private final Map<String, DSStringCacheEntry> m_entries = new HashMap<String, DSStringCacheEntry>();

    public DSStringMemoryCache(ILogger logger, boolean on, boolean usePlain) {
        super(logger, on, usePlain);
    }

    @Override
    public synchronized String getValue(String key) {
        DSStringCacheEntry entry = m_entries.get(key);
        // The comparison is strict: with expiry 1000, a read at time 1000 still returns the value
        // and a read at 1001 returns null.
        if (null == entry || (0 != entry.expiry && entry.expiry < System.currentTimeMillis())) {
            return null;
        }
        return entry.value;
    }

    @Override
    public synchronized long getExpiry(String key) {
        DSStringCacheEntry entry = m_entries.get(key);
        return (null == entry) ? 0 : entry.expiry;
    }

    @Override
    public synchronized boolean setValue(String key, String value, long expiry) {
        // Replaces any earlier entry with the same key; the write always succeeds.
        m_entries.put(key, new DSStringCacheEntry(key, value, expiry));
        return true;
    }

    /**
     * Adds the entries whose keys the cache does not hold yet.
     */
    public synchronized void addValuesWithoutReplacement(Collection<DSStringCacheEntry> entries) {
        for (DSStringCacheEntry entry : entries) {
            // An existing entry is kept even when it has expired.
            m_entries.putIfAbsent(entry.key, entry);
        }
    }

    public synchronized Collection<DSStringCacheEntry> getValues() {
        // The copy lets callers iterate without holding the cache's lock.
        return new java.util.ArrayList<DSStringCacheEntry>(m_entries.values());
    }
}
