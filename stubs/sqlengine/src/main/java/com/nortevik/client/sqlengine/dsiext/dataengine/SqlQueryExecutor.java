// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The executor that the data engine makes for the statements of a query.
 */
public abstract class SqlQueryExecutor implements IQueryExecutor
{
    public abstract void prepareResults() throws ErrorException;
}
