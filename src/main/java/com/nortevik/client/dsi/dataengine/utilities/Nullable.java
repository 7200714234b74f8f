package com.nortevik.client.dsi.dataengine.utilities;

/**
 * Whether a column or parameter takes NULL; the ordinals are the java.sql values.
 */
public enum Nullable
{
    NO_NULLS,
    NULLABLE,
    UNKNOWN
}
