// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser.parsetree;

/**
 * A token of the statement.
 */
public class PTTerminalNode implements IPTNode
{
    @Override
    public boolean isTerminalNode()
    {
        return true;
    }
}
