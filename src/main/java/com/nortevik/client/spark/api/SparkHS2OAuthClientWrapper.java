/*
 * Builds the Spark clients' OAuth 2.0 client wrapper on the shared HiveServer2 wrapper and adds no
 * behavior of its own.
 */
package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2OAuthClientWrapper;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The OAuth 2.0 client wrapper of the Spark clients.
 */
public class SparkHS2OAuthClientWrapper extends HS2OAuthClientWrapper
{
    public SparkHS2OAuthClientWrapper(TProtocol protocol, ILogger log, HiveJDBCSettings settings)
        throws ErrorException
    {
        // The Thrift protocol, logger and settings are handed to HS2OAuthClientWrapper as they
        // are.
        super(protocol, log, settings);
    }
}
