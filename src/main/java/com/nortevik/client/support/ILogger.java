package com.nortevik.client.support;

/**
 * A log that LogUtilities writes to. Levels follow the LogLevel setting: 0 is off, 6 logs all.
 */
public interface ILogger
{
    int FATAL = 1;
    int ERROR = 2;
    int WARNING = 3;
    int INFO = 4;
    int DEBUG = 5;
    int TRACE = 6;

    /**
     * @param level The level of a message.
     * @return true when a message of that level is written.
     */
    boolean isEnabled(int level);

    /**
     * Writes a message.
     *
     * @param level   The level of the message.
     * @param message The message.
     */
    void log(int level, String message);
}
