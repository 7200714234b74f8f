/*
 * Describes one result-set column by name, SQL type and type name, precision, scale, and whether
 * it takes NULL.
 */
package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The description of a result set's column.
 */
public class ColumnMetadata
{
    public String m_name;
    /** The java.sql.Types value. */
    public int m_type;
    public String m_typeName;
    public int m_precision;
    public int m_scale;
    /**
     * Stays UNKNOWN until a caller sets it, as DSIMetadataResultSet does with NULLABLE.
     */
    public Nullable m_nullable = Nullable.UNKNOWN;

    public ColumnMetadata(String name, int type, String typeName, int precision, int scale)
    {
        m_name = name;
        m_type = type;
        m_typeName = typeName;
        m_precision = precision;
        m_scale = scale;
    }
}
