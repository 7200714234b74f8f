package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Makes the scalar functions that a platform adds to the SQL engine.
 */
public interface IHiveCustomScalarFnFactory
{
    /**
     * @param name       The function's name.
     * @param numOfArgs  The number of its arguments.
     * @return The function, or null when the platform has none of that name.
     * @throws ErrorException If it can't be made.
     */
    CustomScalarFunction createScalarFunction(String name, int numOfArgs) throws ErrorException;
}
