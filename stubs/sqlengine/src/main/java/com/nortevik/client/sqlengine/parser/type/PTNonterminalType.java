// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser.type;

/**
 * The kinds of non-terminal nodes of the parse tree.
 */
public enum PTNonterminalType
{
    SELECT_STATEMENT,
    INSERT_STATEMENT,
    UPDATE_STATEMENT,
    DELETE_STATEMENT,
    OTHER_STATEMENT
}
