package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * The context that the engine hands its query executors.
 */
public class SqlQueryExecutorContext
{
}
