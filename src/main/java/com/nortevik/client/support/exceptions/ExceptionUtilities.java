package com.nortevik.client.support.exceptions;

/**
 * Static helpers for errors.
 */
public final class ExceptionUtilities
{
    /** @return The name of the class's package, where its message bundle lies. */
    public static String getPackageName(Class<?> clazz)
    {
        // Moving a class to another package changes where its messages are looked up.
        return clazz.getPackage().getName();
    }
}
