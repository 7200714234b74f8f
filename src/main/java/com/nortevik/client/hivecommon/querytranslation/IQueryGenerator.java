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
    /** contexts, the parameter values, may be null. */
    String generate(IPTNode tree, HiveJDBCSettings settings, ExecutionContexts contexts) throws ErrorException;
}
