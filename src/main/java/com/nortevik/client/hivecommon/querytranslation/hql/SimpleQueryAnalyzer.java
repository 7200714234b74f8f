package com.nortevik.client.hivecommon.querytranslation.hql;

import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Tells whether a translated query is simple enough that its result metadata needs no LIMIT 0
 * query.
 */
public final class SimpleQueryAnalyzer
{
    private SimpleQueryAnalyzer()
    {
    }

    /**
     * @param statements The statements of the query.
     * @return false: the engine's statement tree has no query nodes to examine, so no query is
     *         known to be simple and the LIMIT 0 query is always used.
     * @throws ErrorException If the tree can't be read.
     */
    public static boolean isSimpleQuery(AEStatements statements) throws ErrorException
    {
        return false;
    }
}
