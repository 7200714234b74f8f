package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Builds the LIMIT 0 queries that give a prepared statement its result metadata without
 * computing its rows.
 */
public final class HiveJDBCLimitZeroPreparedStatementMetadataUtils
{
    /** A SELECT or WITH query wrapped as "SELECT * FROM (query) LIMIT 0"; another query as it is. */
    public static String nativeLimitZeroQueryBuilder(String query, IHiveClient client, HiveJDBCSettings settings)
        throws ErrorException
    {
        // "SELECT 1 -- c" becomes "SELECT * FROM (SELECT 1 -- c\n) AS limit_zero_query LIMIT 0".
        String keyword = HiveJDBCQueryAnalyserUtils.queryAnalysis(query);
        // The line break ends a comment at the end of the query.
        return ("SELECT".equals(keyword) || "WITH".equals(keyword))
            ? "SELECT * FROM (" + query + "\n) AS limit_zero_query LIMIT 0" : query;
    }

    /** The LIMIT 0 query of a translated statement's original query, as for a native query. */
    public static String translationLimitZeroQueryBuilder(String query, IHiveClient client,
        HiveJDBCSettings settings) throws ErrorException
    {
        // Translated queries get exactly the same rule as native queries.
        return nativeLimitZeroQueryBuilder(query, client, settings);
    }
}
