/*
 * Asks the server for its catalogs as soon as it is built, and keeps in memory the rows that
 * MetadataUtils.fetchRows reads from that result, for the base class to serve. The statement
 * argument is not used.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.impl.DSIInMemoryMetadataSource;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The catalogs of the warehouse, as the server's GetCatalogs answers them.
 */
public class HiveJDBCCatalogOnlyMetadataSource extends DSIInMemoryMetadataSource
{
    @SuppressWarnings("unchecked")
    public HiveJDBCCatalogOnlyMetadataSource(ILogger logger, IHiveClient hiveClient, HiveJDBCStatement statement)
        throws ErrorException
    {
        super(logger, MetadataUtils.fetchRows(hiveClient, hiveClient.executeGetCatalogs()));
    }
}
