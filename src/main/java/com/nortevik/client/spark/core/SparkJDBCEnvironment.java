/*
 * Gives the shared DSI environment its Spark-specific part: a new SparkJDBCConnection for each
 * connection request.
 */
package com.nortevik.client.spark.core;

import com.nortevik.client.dsi.core.impl.DSIConnection;
import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The environment of the Spark driver: makes Spark connections.
 */
public class SparkJDBCEnvironment extends DSIEnvironment
{
    public SparkJDBCEnvironment(DSDriver driver)
    {
        super(driver);
        LogUtilities.logFunctionEntrance(getLog(), driver);
    }

    @Override
    public DSIConnection createConnection() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Each call returns a new connection bound to this environment.
        return new SparkJDBCConnection(this);
    }
}
