package com.nortevik.client.sqlengine.parser.parsetree;

/**
 * A dynamic parameter marker (?) of the statement.
 */
public class PTDynamicParameterNode extends PTTerminalNode
{
}
