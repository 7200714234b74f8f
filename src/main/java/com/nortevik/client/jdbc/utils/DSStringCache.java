package com.nortevik.client.jdbc.utils;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A cache of string key-value pairs, each with an expiry.
 */
public abstract class DSStringCache {
    protected ILogger m_logger;
    /** Whether keys and values are kept as they are given rather than encrypted. */
    protected boolean m_usePlain;

    /**
     * @param on Not used.
     */
    protected DSStringCache(ILogger logger, boolean on, boolean usePlain) {
        m_logger = logger;
        m_usePlain = usePlain;
    }

    /**
     * @return the value, or null when there is none or it has expired
     */
    public abstract String getValue(String key) throws ErrorException;

    /**
     * @return the expiry, or 0 when there is none
     */
    public abstract long getExpiry(String key) throws ErrorException;

    /**
     * @param expiry the expiry in milliseconds since the epoch, 0 for none
     * @return true if the value is set
     */
    public abstract boolean setValue(String key, String value, long expiry) throws ErrorException;
}
