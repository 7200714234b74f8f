// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * Decides the type coercions of the SQL engine.
 */
public interface ICoercionHandler
{
}
