/*
 * Keeps one process-wide driver reference that any code may set and read; it starts as null.
 */
package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.jdbc.core.DSDriver;

/**
 * Holds the one driver of the process.
 */
public final class DSIDriverSingleton
{
    /**
     * Volatile, so a driver that one thread sets is seen at once by every other thread that reads
     * it.
     */
    private static volatile DSDriver s_driver;

    public static DSDriver getInstance()
    {
        return s_driver;
    }

    public static void setInstance(DSDriver driver)
    {
        s_driver = driver;
    }
}
