package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The description of a query parameter.
 */
public class ParameterMetadata
{
    private final int m_index;
    private final ParameterType m_parameterType;
    private final TypeMetadata m_typeMetadata;
    private final Nullable m_nullable;

    /**
     * @param index         The parameter's index.
     * @param parameterType Its direction.
     * @param sqlType       Its java.sql.Types value.
     */
    public ParameterMetadata(int index, ParameterType parameterType, int sqlType)
    {
        this(index, parameterType, new TypeMetadata(sqlType), 0L, null, false, Nullable.NULLABLE);
    }

    /**
     * @param index         The parameter's index.
     * @param parameterType Its direction.
     * @param typeMetadata  Its type.
     * @param columnLength  Its length, 0 when unknown.
     * @param name          Its name, or null.
     * @param isUnnamed     Whether it has no name.
     * @param nullable      Whether it takes NULL.
     */
    public ParameterMetadata(int index, ParameterType parameterType, TypeMetadata typeMetadata, long columnLength,
        String name, boolean isUnnamed, Nullable nullable)
    {
        m_index = index;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_nullable = nullable;
    }

    public int getParameterIndex()
    {
        return m_index;
    }

    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public Nullable getNullable()
    {
        return m_nullable;
    }
}
