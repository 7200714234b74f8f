package com.nortevik.client.support;

import java.util.Locale;

/**
 * A warning raised by message key; its text comes from the message source of its component.
 */
public class Warning
{
    private final WarningCode m_code;
    private final int m_componentId;
    private final String m_messageKey;
    private final String[] m_messageParams;

    /**
     * @param componentId The component whose messages hold the key.
     */
    public Warning(WarningCode code, int componentId, String messageKey, String[] messageParams)
    {
        m_code = code;
        m_componentId = componentId;
        m_messageKey = messageKey;
        m_messageParams = messageParams;
    }

    public WarningCode getCode()
    {
        return m_code;
    }

    /**
     * @param msgSrc The message source, may be null.
     */
    public String getMessage(DSMessageSource msgSrc, Locale locale)
    {
        return DSMessageSource.format(msgSrc, locale, m_componentId, m_messageKey, m_messageParams);
    }
}
