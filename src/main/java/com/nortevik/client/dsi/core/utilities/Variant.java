package com.nortevik.client.dsi.core.utilities;

/**
 * A typed value of a property or connection setting.
 */
public class Variant
{
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_UINT16 = 5;
    public static final int TYPE_UINT32 = 6;

    private final int m_type;
    private final Object m_value;

    /**
     * @param type  The type of the value, one of the TYPE_ constants.
     * @param value The value.
     */
    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * @return The value as an int; a string value is parsed.
     */
    public int getInt()
    {
        return (m_value instanceof Number) ? ((Number) m_value).intValue() : Integer.parseInt(getString().trim());
    }

    /**
     * @return The value as a long; a string value is parsed.
     */
    public long getLong()
    {
        return (m_value instanceof Number) ? ((Number) m_value).longValue() : Long.parseLong(getString().trim());
    }

    /**
     * @return The value as a string.
     */
    public String getString()
    {
        return (null == m_value) ? null : m_value.toString();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
