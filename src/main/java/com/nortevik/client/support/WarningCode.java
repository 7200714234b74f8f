package com.nortevik.client.support;

/**
 * The kinds of warning, with their SQL states.
 */
public enum WarningCode
{
    GENERAL_WARNING("01000");

    private final String m_sqlState;

    WarningCode(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
