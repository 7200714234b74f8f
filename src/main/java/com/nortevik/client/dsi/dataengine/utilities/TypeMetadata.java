package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The SQL type (java.sql.Types) of a value.
 */
public class TypeMetadata
{
    private final int m_type;

    public TypeMetadata(int type)
    {
        m_type = type;
    }

    public int getType()
    {
        return m_type;
    }
}
