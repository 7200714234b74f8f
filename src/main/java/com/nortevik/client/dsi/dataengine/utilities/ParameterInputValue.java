package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The value bound to a query parameter.
 */
public class ParameterInputValue
{
    private final int m_sqlType;
    private final Object m_value;

    /** sqlType is the java.sql.Types of value, which may be null. */
    public ParameterInputValue(int sqlType, Object value)
    {
        m_sqlType = sqlType;
        m_value = value;
    }

    public int getSqlType()
    {
        return m_sqlType;
    }

    public Object getValue()
    {
        return m_value;
    }

    public boolean isNull()
    {
        return null == m_value;
    }
}
