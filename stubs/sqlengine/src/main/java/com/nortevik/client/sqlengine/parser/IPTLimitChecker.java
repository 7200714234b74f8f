package com.nortevik.client.sqlengine.parser;

/**
 * Checks the parse tree against the limits of the data source.
 */
public interface IPTLimitChecker
{
}
