package com.nortevik.client.support;

import java.util.Locale;

/**
 * Receives the warnings that a connection, statement or result set collects.
 */
public interface IWarningListener
{
    /** @return The locale that warning texts are loaded in. */
    Locale getLocale();

    void postWarning(Warning warning);
}
