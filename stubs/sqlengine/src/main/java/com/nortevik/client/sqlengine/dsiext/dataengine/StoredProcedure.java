// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * A stored procedure opened by the data engine.
 */
public abstract class StoredProcedure
{
}
