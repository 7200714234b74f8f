package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The environment in which the driver's connections are made.
 */
public abstract class DSIEnvironment
{
    private final DSDriver m_driver;

    protected DSIEnvironment(DSDriver driver)
    {
        m_driver = driver;
    }

    public DSDriver getParentDriver()
    {
        return m_driver;
    }

    /** @return The driver's log. */
    public ILogger getLog()
    {
        return m_driver.getDriverLog();
    }

    /** @return A new connection, not yet established. */
    public abstract DSIConnection createConnection() throws ErrorException;
}
