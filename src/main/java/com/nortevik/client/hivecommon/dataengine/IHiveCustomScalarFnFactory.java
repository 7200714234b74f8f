package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Makes the scalar functions that a platform adds to the SQL engine.
 */
public interface IHiveCustomScalarFnFactory
{
    /** null when the platform has no such function. */
    CustomScalarFunction createScalarFunction(String name, int numOfArgs) throws ErrorException;
}
