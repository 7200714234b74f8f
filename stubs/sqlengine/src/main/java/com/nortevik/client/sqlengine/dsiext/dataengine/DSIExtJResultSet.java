package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * A table opened by the data engine for the SQL engine to read.
 */
public abstract class DSIExtJResultSet
{
}
