package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

/**
 * Decides the types of the translated queries' expressions: the engine's own rules, as no
 * custom coercion is defined yet.
 */
public class HiveJDBCCoercionHandler implements ICoercionHandler
{
    public HiveJDBCCoercionHandler(boolean useCustomCoercionMap, ILogger log)
    {
        LogUtilities.logFunctionEntrance(log, useCustomCoercionMap);
    }
}
