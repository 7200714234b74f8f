package com.nortevik.client.jdbc.utils;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A cache of string key-value pairs, each with an expiry.
 */
public abstract class DSStringCache {
    protected ILogger m_logger;
    protected boolean m_isOn;
    protected boolean m_usePlain;

    /**
     * @param logger   the logger to use for logging
     * @param on       whether the cache begins in an on state
     * @param usePlain whether keys and values are kept as they are given rather than encrypted
     */
    protected DSStringCache(ILogger logger, boolean on, boolean usePlain) {
        m_logger = logger;
        m_isOn = on;
        m_usePlain = usePlain;
    }

    /**
     * @param key the key to fetch the value for
     * @return the value, or null when there is none or it has expired
     */
    public abstract String getValue(String key) throws ErrorException;

    /**
     * @param key the key to fetch the expiry for
     * @return the expiry, or 0 when there is none
     */
    public abstract long getExpiry(String key) throws ErrorException;

    /**
     * @param key    the key of the entry to set
     * @param value  the value to set
     * @param expiry the expiry in milliseconds since the epoch, 0 for none
     * @return true if the value is set
     */
    public abstract boolean setValue(String key, String value, long expiry) throws ErrorException;
}
