/*
 * The error for a query that failed while it ran, reported under the general-error diagnostic
 * state.
 */
package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A query failed while it ran.
 */
public class ExecutingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Passes the component, message key and parameters on to ErrorException.
     */
    public ExecutingException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, messageParams, -1);
    }
}
