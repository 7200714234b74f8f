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
 * The functions, as the server's GetFunctions answers them,
 * for the catalog and the schema and function name patterns.
 */
public class HiveJDBCGetFunctionsMetadataSource extends DSIInMemoryMetadataSource
{
    /** The catalog comes from the literal restrictions; the result applies the filters. */
    @SuppressWarnings("unchecked")
    public HiveJDBCGetFunctionsMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> literalRestrictions,
        ArrayList<String> restrictionPatterns, ArrayList<IFilter> filters,
        HiveJDBCSettings settings, IHiveClient hiveClient, HiveJDBCStatement statement) throws ErrorException
    {
        super(logger, MetadataUtils.fetchRows(hiveClient,
            hiveClient.executeGetFunctions(literalRestrictions.get(MetadataSourceColumnTag.CATALOG_NAME),
            MetadataUtils.getRestriction(restrictionPatterns, 1),
            MetadataUtils.getRestriction(restrictionPatterns, 2))));
    }
}
