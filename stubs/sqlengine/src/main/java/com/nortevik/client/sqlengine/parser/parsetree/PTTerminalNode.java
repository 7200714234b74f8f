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
