/*
 * The error raised when the server refuses the user's credentials, carried under the
 * invalid-authorization diagnostic state.
 */
package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The server refused the user's credentials.
 */
public class BadAuthException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Passes the component, message key and parameters on to ErrorException.
     */
    public BadAuthException(int componentId, String messageKey, String... messageParams)
    {
        super(DiagState.DIAG_INVALID_AUTH_SPEC, componentId, messageKey, messageParams, -1);
    }
}
