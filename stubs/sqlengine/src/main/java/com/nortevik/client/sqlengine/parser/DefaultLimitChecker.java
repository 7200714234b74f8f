// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser;

import com.nortevik.client.dsi.core.impl.DSIConnection;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The limit checker of a data source that sets no limits.
 */
public class DefaultLimitChecker implements IPTLimitChecker
{
    public void initLimitCheckValues(DSIConnection connection) throws ErrorException
    {
    }
}
