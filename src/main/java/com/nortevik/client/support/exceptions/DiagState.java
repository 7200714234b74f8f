package com.nortevik.client.support.exceptions;

/**
 * The diagnostic states of errors, with their SQL states.
 */
public enum DiagState
{
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_COMM_LINK_FAILURE("08S01"),
    DIAG_BASE_TABLE_OR_VIEW_MISSING("42S02"),
    DIAG_INVALID_AUTH_SPEC("28000");

    private final String m_sqlState;

    DiagState(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
