package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.impl.DSIInMemoryMetadataSource;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * The columns, as the server's GetColumns answers them,
 * for the catalog and the schema, table and column name patterns.
 */
public class HiveJDBCColumnsMetadataSource extends DSIInMemoryMetadataSource
{
    /** The catalog comes from the literal restrictions; the result applies the filters. */
    @SuppressWarnings("unchecked")
    public HiveJDBCColumnsMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> literalRestrictions,
        ArrayList<String> restrictionPatterns, ArrayList<IFilter> filters,
        IHiveClient hiveClient, HiveJDBCSettings settings, HiveJDBCStatement statement) throws ErrorException
    {
        super(logger, MetadataUtils.fetchRows(hiveClient,
            hiveClient.executeGetColumns(literalRestrictions.get(MetadataSourceColumnTag.CATALOG_NAME),
            MetadataUtils.getRestriction(restrictionPatterns, 1),
            MetadataUtils.getRestriction(restrictionPatterns, 2),
            MetadataUtils.getRestriction(restrictionPatterns, 3))));
    }
}
