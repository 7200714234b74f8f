package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A value can't be given as the SQL type that was asked for.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, messageParams, -1);
    }
}
