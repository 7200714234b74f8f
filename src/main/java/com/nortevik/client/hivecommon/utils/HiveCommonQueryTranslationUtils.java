package com.nortevik.client.hivecommon.utils;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.utils.ParseQueryUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.regex.Pattern;

/**
 * Rewrites the text of queries before they are sent to the server.
 */
public final class HiveCommonQueryTranslationUtils
{
    private HiveCommonQueryTranslationUtils()
    {
    }

    /**
     * Removes the platform catalog (the catalog that the driver reports, e.g. "Spark") from the
     * three-part names of a query: "Spark.schema.table" becomes "schema.table". Literals and
     * comments are left as they are.
     *
     * @param query    The query.
     * @param log      The log.
     * @param settings The settings of the connection: the platform catalog.
     * @param listener Takes warnings (none are raised).
     * @return The query without the catalog names.
     * @throws ErrorException Never; kept for translations that may fail.
     */
    public static String stripCatalogName(String query, ILogger log, HiveJDBCSettings settings,
        IWarningListener listener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, query);
        String catalog = settings.m_platformCatalog;
        if (null == catalog || catalog.isEmpty())
        {
            return query;
        }
        Pattern prefix = Pattern.compile(
            "(?i)(?<![\\w.`])`?" + Pattern.quote(catalog) + "`?\\.(?=(?:`[^`]+`|\\w+)\\.)");
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (int i = 0; i < query.length();)
        {
            // Back-quoted names are rewritten, literals and comments are not.
            int next = ('`' == query.charAt(i)) ? i : ParseQueryUtils.skipLiteralOrComment(query, i);
            if (next == i)
            {
                i++;
                continue;
            }
            result.append(prefix.matcher(query.substring(start, i)).replaceAll("")).append(query, i, next);
            start = i = next;
        }
        return result.append(prefix.matcher(query.substring(start)).replaceAll("")).toString();
    }
}
