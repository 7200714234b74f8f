package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The SQL type of a value.
 */
public class TypeMetadata
{
    private final int m_type;

    /**
     * @param type The java.sql.Types value.
     */
    public TypeMetadata(int type)
    {
        m_type = type;
    }

    public int getType()
    {
        return m_type;
    }
}
