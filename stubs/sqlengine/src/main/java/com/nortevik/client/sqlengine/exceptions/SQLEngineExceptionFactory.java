// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.exceptions;

import com.nortevik.client.support.exceptions.DiagState;

/**
 * Builds the errors of the SQL engine.
 */
public final class SQLEngineExceptionFactory
{
    /** The error for a missing or malformed parse tree. */
    public static SQLEngineException invalidParseTreeException()
    {
        return new SQLEngineException(DiagState.DIAG_GENERAL_ERROR, "INVALID_PARSE_TREE");
    }
}
