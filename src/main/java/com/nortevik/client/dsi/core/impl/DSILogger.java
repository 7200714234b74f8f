package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.support.ILogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.time.LocalDateTime;

/**
 * A log that writes to the file NAME.log in its log path, or to the standard error without
 * one; it is off until its level is set.
 */
public class DSILogger implements ILogger
{
    private static final String[] LEVEL_NAMES = {"OFF", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"};

    private final String m_name;
    private int m_level;
    private String m_path;

    public DSILogger(String name)
    {
        m_name = name;
    }

    /**
     * @param level The highest level that is written (0 is off, 6 writes all).
     * @param path  The folder of the log file, or null for the standard error.
     */
    public void setLogLevelAndPath(int level, String path)
    {
        // A level of 0 or below leaves the log off, since isEnabled then fails for every level
        // above 0.
        m_level = level;
        m_path = path;
    }

    @Override
    public boolean isEnabled(int level)
    {
        // log() does no level check of its own, so this is the only filter.
        return 0 < level && level <= m_level;
    }

    @Override
    public synchronized void log(int level, String message)
    {
        // Levels above TRACE are printed with the name TRACE.
        String line = LocalDateTime.now() + " " + LEVEL_NAMES[Math.min(level, TRACE)] + " " + message;
        if (null == m_path)
        {
            System.err.println(line);
            return;
        }
        // The file is opened in append mode for each line and closed after it, so it is never held
        // open between lines. The method is synchronized so lines from different threads are
        // written whole and in order. For example, path "logs" and name "drv" give the file
        // logs/drv.log.
        try (PrintWriter out = new PrintWriter(new FileWriter(Paths.get(m_path, m_name + ".log").toFile(), true)))
        {
            out.println(line);
        }
        catch (IOException e)
        {
            // When the file can't be opened or written, the line goes to the standard error rather
            // than being lost.
            System.err.println(line);
        }
    }
}
