/*
 * The error for a parameter that has neither a value nor a default, reported under the
 * general-error diagnostic state.
 */
package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A parameter has no value and no default.
 */
public class BadDefaultParamException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Passes the component, message key and parameters on to ErrorException.
     */
    public BadDefaultParamException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, messageParams, -1);
    }
}
