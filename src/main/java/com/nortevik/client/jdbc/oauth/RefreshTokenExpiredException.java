package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The token endpoint refused the refresh token: a new authorization is needed.
 */
public class RefreshTokenExpiredException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public RefreshTokenExpiredException(String messageKey, String... messageParams) {
        super(DiagState.DIAG_GENERAL_ERROR, DSDriver.COMMON_COMPONENT_ID, messageKey, messageParams, -1);
    }
}
