package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The generated TCLIService client of one connection.
 */
public class HS2ClientWrapper extends TCLIService.Client
{
    /**
     * @param protocol The protocol over the connection's transport.
     * @param log      The log.
     * @param settings The settings of the connection.
     * @throws ErrorException If the client can't be made.
     */
    public HS2ClientWrapper(TProtocol protocol, ILogger log, HiveJDBCSettings settings) throws ErrorException
    {
        // The log and settings are not kept; every call goes through the generated client over
        // this protocol alone.
        super(protocol);
    }
}
