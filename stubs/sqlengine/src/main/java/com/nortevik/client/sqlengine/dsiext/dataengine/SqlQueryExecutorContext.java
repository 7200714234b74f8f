// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * The context that the engine hands its query executors.
 */
public class SqlQueryExecutorContext
{
}
