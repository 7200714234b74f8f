/*
 * Describes a query parameter either by its position, direction and SQL type, or by fuller type
 * data with a length, name and nullability.
 */
package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The description of a query parameter.
 */
public class ParameterMetadata
{
    public ParameterMetadata(int index, ParameterType parameterType, int sqlType)
    {
    }

    public ParameterMetadata(int index, ParameterType parameterType, TypeMetadata typeMetadata, long columnLength,
        String name, boolean isUnnamed, Nullable nullable)
    {
    }
}
