package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The columns that metadata sources answer.
 */
public enum MetadataSourceColumnTag
{
    CATALOG_NAME,
    SCHEMA_NAME
}
