/*
 * The error for an operation that ended because it was canceled, reported under the general-error
 * diagnostic state.
 */
package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * An operation ended because it was canceled.
 */
public class OperationCanceledException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes no message parameters, so null is passed in their place.
     */
    public OperationCanceledException(int componentId, String messageKey)
    {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, null, -1);
    }
}
