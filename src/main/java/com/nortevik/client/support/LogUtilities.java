/*
 * Every level-named method passes through write, which drops the message when the logger is null
 * or off for that level. Throwable overloads first turn the error into its full stack-trace text.
 * Entrance tracing takes the caller's name from the current stack.
 */
package com.nortevik.client.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Static helpers that write to an ILogger when its level asks for the message.
 */
public final class LogUtilities
{
    /**
     * Logs the entrance of the calling method with its arguments, at the trace level.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        // Returning here first means no Throwable or stack walk is paid for while tracing is off.
        if (null == log || !log.isEnabled(ILogger.TRACE))
        {
            return;
        }
        // Index 0 is this method itself, so index 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        // Arrays.deepToString also prints nested arrays by content; with no arguments a line reads
        // e.g. "Foo.bar([])".
        log.log(ILogger.TRACE, caller.getClassName() + "." + caller.getMethodName()
            + "(" + Arrays.deepToString(args) + ")");
    }

    public static void logError(String message, ILogger log)
    {
        write(ILogger.ERROR, message, log);
    }

    public static void logError(Throwable error, ILogger log)
    {
        write(ILogger.ERROR, describe(error), log);
    }

    public static void logWarning(String message, ILogger log)
    {
        write(ILogger.WARNING, message, log);
    }

    public static void logWarning(Throwable error, ILogger log)
    {
        write(ILogger.WARNING, describe(error), log);
    }

    public static void logInfo(String message, ILogger log)
    {
        write(ILogger.INFO, message, log);
    }

    public static void logDebug(String message, ILogger log)
    {
        write(ILogger.DEBUG, message, log);
    }

    private static void write(int level, String message, ILogger log)
    {
        // A null logger makes every helper a silent no-op.
        if (null != log && log.isEnabled(level))
        {
            log.log(level, message);
        }
    }

    private static String describe(Throwable error)
    {
        StringWriter text = new StringWriter();
        // printStackTrace also writes the chain of causes, so the logged text includes them.
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
