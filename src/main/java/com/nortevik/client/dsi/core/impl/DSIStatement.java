package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.support.IWarningListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A statement of a connection: its properties (3 is the query timeout in seconds) and the
 * listener of its warnings.
 */
public abstract class DSIStatement
{
    private final DSIConnection m_connection;
    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();
    private IWarningListener m_warningListener;

    protected DSIStatement(DSIConnection connection)
    {
        m_connection = connection;
    }

    public DSIConnection getParentConnection()
    {
        return m_connection;
    }

    /** @return The property's value, or null when it is not set. */
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    public void setProperty(int key, Variant value)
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
}
