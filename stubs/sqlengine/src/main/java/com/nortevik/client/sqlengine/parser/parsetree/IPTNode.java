// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser.parsetree;

/**
 * A node of the parse tree.
 */
public interface IPTNode
{
    boolean isTerminalNode();
}
