package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The value bound to a query parameter.
 */
public class ParameterInputValue
{
    private final int m_sqlType;
    private final Object m_value;

    /**
     * @param sqlType The java.sql.Types value of the bound value.
     * @param value   The value (String, Number, Boolean, java.sql.Date, Time, Timestamp, byte[]), or null.
     */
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
