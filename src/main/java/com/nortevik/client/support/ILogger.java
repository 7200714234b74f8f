package com.nortevik.client.support;

/**
 * A log that LogUtilities writes to. Levels follow the LogLevel setting: 0 is off, 6 logs all.
 */
public interface ILogger
{
    int ERROR = 2;
    int WARNING = 3;
    int INFO = 4;
    int DEBUG = 5;
    int TRACE = 6;

    /** @return true when a message of that level is written. */
    boolean isEnabled(int level);

    void log(int level, String message);
}
