// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser;

/**
 * Checks the parse tree against the limits of the data source.
 */
public interface IPTLimitChecker
{
}
