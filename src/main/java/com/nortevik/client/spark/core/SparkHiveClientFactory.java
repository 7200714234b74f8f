/*
 * Creates one client per connection for Spark servers. It opens the Thrift transport from the
 * settings, speaks the binary protocol over it, and wraps both in a DownloadableFetchClient, which
 * can also fetch result files. Every service discovery mode is accepted.
 */
package com.nortevik.client.spark.core;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.spark.jdbc.DownloadableFetchClient;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Makes the clients of Spark servers: clients that also download result files.
 */
public class SparkHiveClientFactory implements IHiveClientFactory
{
    @Override
    public IHiveClient<?> createClient(HiveJDBCSettings settings, ILogger log, IWarningListener warningListener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, settings, log, warningListener);
        TTransport transport = HS2Client.createTransport(settings, log);
        try
        {
            // The client takes over the transport only once its constructor returns.
            return new DownloadableFetchClient(settings, new TBinaryProtocol(transport), log, warningListener);
        }
        catch (ErrorException | RuntimeException e)
        {
            // If the client can't be built, the transport opened above is closed before the error
            // is rethrown, so a failed connect leaves no open socket behind.
            transport.close();
            throw e;
        }
    }

    /**
     * Both modes are supported.
     */
    @Override
    public boolean supportServiceDiscoveryMode(ServiceDiscoveryMode mode, ILogger log)
    {
        LogUtilities.logFunctionEntrance(log, mode);
        // The mode is not inspected; every value is accepted.
        return true;
    }
}
