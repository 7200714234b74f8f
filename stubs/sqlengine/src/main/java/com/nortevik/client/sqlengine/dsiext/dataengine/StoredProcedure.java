package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * A stored procedure opened by the data engine.
 */
public abstract class StoredProcedure
{
}
