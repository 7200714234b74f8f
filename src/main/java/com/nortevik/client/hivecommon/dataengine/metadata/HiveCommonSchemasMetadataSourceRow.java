/*
 * Holds one unchangeable row of a schema listing: a schema name paired with the catalog it belongs
 * to, set once in the constructor and read through the two getters.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

/**
 * A schema that the server answered, with its catalog.
 */
public class HiveCommonSchemasMetadataSourceRow
{
    private final String m_catalogName;

    private final String m_schemaName;

    public HiveCommonSchemasMetadataSourceRow(String catalogName, String schemaName)
    {
        m_catalogName = catalogName;
        m_schemaName = schemaName;
    }

    public String getCatalogName()
    {
        return m_catalogName;
    }

    public String getSchemaName()
    {
        return m_schemaName;
    }
}
