package com.nortevik.client.sqlengine.parser.parsetree;

/**
 * A node of the parse tree.
 */
public interface IPTNode
{
    boolean isTerminalNode();
}
