// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * A table opened by the data engine for the SQL engine to read.
 */
public abstract class DSIExtJResultSet
{
}
