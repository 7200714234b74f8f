// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * A scalar function that the data engine adds to the SQL engine.
 */
public abstract class CustomScalarFunction
{
}
