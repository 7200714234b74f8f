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
import java.util.List;
import java.util.Map;

/**
 * The tables, as the server's GetTables answers them,
 * for the catalog, the schema and table name patterns and the comma-separated table types.
 */
public class HiveJDBCTablesMetadataSource extends DSIInMemoryMetadataSource
{
    /** The catalog comes from the literal restrictions; the result applies the filters. */
    @SuppressWarnings("unchecked")
    public HiveJDBCTablesMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> literalRestrictions,
        ArrayList<String> restrictionPatterns, ArrayList<IFilter> filters,
        IHiveClient hiveClient, HiveJDBCSettings settings, HiveJDBCStatement statement) throws ErrorException
    {
        super(logger, MetadataUtils.fetchRows(hiveClient,
            hiveClient.executeGetTables(literalRestrictions.get(MetadataSourceColumnTag.CATALOG_NAME),
            MetadataUtils.getRestriction(restrictionPatterns, 1),
            MetadataUtils.getRestriction(restrictionPatterns, 2), tableTypes(restrictionPatterns))));
    }

    /** The fourth restriction's comma-separated table types, null for all. */
    private static List<String> tableTypes(ArrayList<String> restrictionPatterns)
    {
        String types = MetadataUtils.getRestriction(restrictionPatterns, 3);
        return (null == types) ? null : List.of(types.trim().split("\\s*,\\s*"));
    }
}
