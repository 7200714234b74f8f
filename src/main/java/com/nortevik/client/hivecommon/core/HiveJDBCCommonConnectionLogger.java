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

    public HiveJDBCCommonConnectionLogger(String fileNamePrefix, int level, String path)
    {
        super(fileNamePrefix + s_count.incrementAndGet());
        setLogLevelAndPath(level, path);
    }
}
