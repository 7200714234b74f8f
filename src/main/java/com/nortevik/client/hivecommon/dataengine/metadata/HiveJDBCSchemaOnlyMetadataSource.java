package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.impl.DSIInMemoryMetadataSource;
import com.nortevik.client.support.ILogger;

import java.util.ArrayList;

/**
 * The schema-only list of ODBC, which JDBC does not ask for: no rows.
 */
public class HiveJDBCSchemaOnlyMetadataSource extends DSIInMemoryMetadataSource
{
    public HiveJDBCSchemaOnlyMetadataSource(ILogger logger)
    {
        super(logger, new ArrayList<>());
    }
}
