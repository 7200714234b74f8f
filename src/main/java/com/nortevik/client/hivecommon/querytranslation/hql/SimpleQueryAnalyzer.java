package com.nortevik.client.hivecommon.querytranslation.hql;

import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Tells whether a translated query is simple enough that its result metadata needs no LIMIT 0
 * query.
 */
public final class SimpleQueryAnalyzer
{
    /** false: the engine's statement tree has no query nodes to examine. */
    public static boolean isSimpleQuery(AEStatements statements) throws ErrorException
    {
        // Every query is therefore treated as not simple.
        return false;
    }
}
