package com.nortevik.client.dsi.core.utilities;

/**
 * A typed value of a property or connection setting.
 */
public class Variant
{
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_UINT32 = 6;

    private final Object m_value;

    // The type, one of the TYPE_ constants, is not kept.
    public Variant(int type, Object value)
    {
        m_value = value;
    }

    /** @return The value as an int; a string value is parsed. */
    public int getInt()
    {
        return (m_value instanceof Number) ? ((Number) m_value).intValue() : Integer.parseInt(getString().trim());
    }

    /** @return The value as a long; a string value is parsed. */
    public long getLong()
    {
        return (m_value instanceof Number) ? ((Number) m_value).longValue() : Long.parseLong(getString().trim());
    }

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
