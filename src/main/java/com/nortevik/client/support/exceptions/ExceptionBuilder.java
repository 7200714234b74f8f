/*
 * Creates general errors (SQL state HY000, native code -1) that carry the component id fixed at
 * construction, whose message bundle later supplies their text.
 */
package com.nortevik.client.support.exceptions;

/**
 * Builds the errors of one component.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key, String... params)
    {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, params, -1);
    }

    public ErrorException createGeneralException(String key, String param, Throwable cause)
    {
        // A null param still makes a one-element params array, so the text without a message
        // source ends in ": null".
        ErrorException error = createGeneralException(key, param);
        if (null != cause)
        {
            error.initCause(cause);
        }
        return error;
    }
}
