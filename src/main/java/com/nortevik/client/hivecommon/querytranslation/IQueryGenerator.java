package com.nortevik.client.hivecommon.querytranslation;

import com.nortevik.client.dsi.dataengine.utilities.ExecutionContexts;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.sqlengine.parser.parsetree.IPTNode;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Turns parsed queries into query text for the server.
 */
public interface IQueryGenerator
{
    /**
     * @param tree     The parsed query.
     * @param settings The settings of the connection.
     * @param contexts The values of the query's parameters, may be null.
     * @return The query text for the server.
     * @throws ErrorException If the query can't be generated.
     */
    String generate(IPTNode tree, HiveJDBCSettings settings, ExecutionContexts contexts) throws ErrorException;
}
