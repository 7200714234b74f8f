/*
 * Holds one connection's state for its subclasses: the environment that made it, a map of
 * properties by integer key, and the listener its warnings go to. Setting a key that is already
 * set replaces its value, and the getters return the stored objects as they are.
 */
package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection of an environment: its properties and the listener of its warnings.
 */
public abstract class DSIConnection
{
    private final DSIEnvironment m_environment;
    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();
    private IWarningListener m_warningListener;

    /**
     * The constructor only records the environment; it sets no properties and no listener.
     */
    protected DSIConnection(DSIEnvironment environment) throws ErrorException
    {
        m_environment = environment;
    }

    public DSIEnvironment getParentEnvironment()
    {
        return m_environment;
    }

    /** @return The property's value, or null when it is not set. */
    public Variant getProperty(int key) throws ErrorException
    {
        return m_properties.get(key);
    }

    public void setProperty(int key, Variant value) throws ErrorException
    {
        m_properties.put(key, value);
    }

    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    public void setWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    /**
     * Each subclass gives the log its connection writes to.
     */
    public abstract ILogger getConnectionLog();
}
