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
    /**
     * Removes the platform catalog from three-part names outside literals and comments:
     * "Spark.schema.table" becomes "schema.table".
     */
    public static String stripCatalogName(String query, ILogger log, HiveJDBCSettings settings,
        IWarningListener listener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, query);
        String catalog = settings.m_platformCatalog;
        // Without a platform catalog, the query comes back unchanged.
        if (null == catalog || catalog.isEmpty())
        {
            return query;
        }
        // The catalog matches in any case, optionally back-quoted. It must not follow a word
        // character, dot or back-quote, and two more name parts must follow it. So "SPARK.s.t"
        // becomes "s.t", while "Spark.t" and "x.Spark.s.t" are kept.
        Pattern prefix = Pattern.compile(
            "(?i)(?<![\\w.`])`?" + Pattern.quote(catalog) + "`?\\.(?=(?:`[^`]+`|\\w+)\\.)");
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (int i = 0; i < query.length();)
        {
            // Back-quoted names are rewritten, literals and comments are not.
            int next = ('`' == query.charAt(i)) ? i : ParseQueryUtils.skipLiteralOrComment(query, i);
            // Nothing to skip starts here, and a back-quote counts as ordinary text, so the scan
            // moves on one character.
            if (next == i)
            {
                i++;
                continue;
            }
            // The text before the literal or comment is rewritten, and the literal or comment
            // itself is copied unchanged.
            result.append(prefix.matcher(query.substring(start, i)).replaceAll("")).append(query, i, next);
            start = i = next;
        }
        return result.append(prefix.matcher(query.substring(start)).replaceAll("")).toString();
    }
}
