/*
 * The error for a query that can't be parsed, reported under the general-error diagnostic state.
 */
package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A query can't be parsed.
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Passes the component, message key and parameters on to ErrorException.
     */
    public ParsingException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, messageParams, -1);
    }
}
