package com.nortevik.client.support.exceptions;

/**
 * Builds the errors of one component.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    /**
     * @param componentId The component whose messages hold the keys.
     */
    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    /**
     * @param key    The message key.
     * @param params The parameters of the message.
     * @return A general error.
     */
    public ErrorException createGeneralException(String key, String... params)
    {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, params, -1);
    }

    /**
     * @param key   The message key.
     * @param param The parameter of the message.
     * @param cause The cause.
     * @return A general error.
     */
    public ErrorException createGeneralException(String key, String param, Throwable cause)
    {
        ErrorException error = createGeneralException(key, param);
        if (null != cause)
        {
            error.initCause(cause);
        }
        return error;
    }
}
