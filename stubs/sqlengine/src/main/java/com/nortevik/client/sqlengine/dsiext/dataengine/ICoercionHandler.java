package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * Decides the type coercions of the SQL engine.
 */
public interface ICoercionHandler
{
}
