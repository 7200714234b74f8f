package com.nortevik.client.support.exceptions;

import com.nortevik.client.support.DSMessageSource;

import java.util.Locale;

/**
 * An error raised by message key. Its text is the key and its parameters until
 * loadMessage() loads it from the message source of its component.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final DiagState m_diagState;
    private final int m_componentId;
    private final String m_messageKey;
    private final String[] m_messageParams;
    private final int m_nativeErrorCode;
    private String m_message;

    /**
     * @param componentId     The component whose messages hold the key.
     * @param messageParams   The parameters of the message, may be null.
     * @param nativeErrorCode The vendor code of the error.
     */
    public ErrorException(DiagState diagState, int componentId, String messageKey, String[] messageParams,
        int nativeErrorCode)
    {
        super(messageKey);
        m_diagState = diagState;
        m_componentId = componentId;
        m_messageKey = messageKey;
        m_messageParams = (null == messageParams) ? new String[0] : messageParams;
        m_nativeErrorCode = nativeErrorCode;
    }

    @Override
    public String getMessage()
    {
        return (null != m_message) ? m_message : DSMessageSource.format(null, null, 0, m_messageKey, m_messageParams);
    }

    public String getMessageKey()
    {
        return m_messageKey;
    }

    public String[] getMessageParams()
    {
        return m_messageParams;
    }

    public boolean hasMessageParams()
    {
        return 0 < m_messageParams.length;
    }

    public int getNativeErrorCode(DSMessageSource msgSrc, Locale locale)
    {
        return m_nativeErrorCode;
    }

    public String getSQLState()
    {
        return m_diagState.getSqlState();
    }

    /**
     * Loads the text of the error from the message source, which may be null.
     */
    public void loadMessage(DSMessageSource msgSrc, Locale locale)
    {
        m_message = DSMessageSource.format(msgSrc, locale, m_componentId, m_messageKey, m_messageParams);
    }
}
