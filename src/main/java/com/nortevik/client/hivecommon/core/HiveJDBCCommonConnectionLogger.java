package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSILogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The log of one connection: the file PREFIX + N + ".log" in the log path, where N counts the
 * connection logs of the process.
 */
public class HiveJDBCCommonConnectionLogger extends DSILogger
{
    private static final AtomicInteger s_count = new AtomicInteger();

    /**
     * @param fileNamePrefix The start of the file's name.
     * @param level          The highest level that is written (0 is off, 6 writes all).
     * @param path           The folder of the log file, or null for the standard error.
     */
    public HiveJDBCCommonConnectionLogger(String fileNamePrefix, int level, String path)
    {
        super(fileNamePrefix + s_count.incrementAndGet());
        setLogLevelAndPath(level, path);
    }
}
