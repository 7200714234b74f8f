// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser.parsetree;

/**
 * A dynamic parameter marker (?) of the statement.
 */
public class PTDynamicParameterNode extends PTTerminalNode
{
}
