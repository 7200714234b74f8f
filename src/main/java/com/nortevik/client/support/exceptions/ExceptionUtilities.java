package com.nortevik.client.support.exceptions;

/**
 * Static helpers for errors.
 */
public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    /**
     * @param clazz A class.
     * @return The name of its package, where its message bundle lies.
     */
    public static String getPackageName(Class<?> clazz)
    {
        return clazz.getPackage().getName();
    }
}
