package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * A scalar function that the data engine adds to the SQL engine.
 */
public abstract class CustomScalarFunction
{
}
