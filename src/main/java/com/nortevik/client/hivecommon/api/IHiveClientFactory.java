package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Makes the clients of a kind of server.
 */
public interface IHiveClientFactory
{
    /**
     * Opens a transport to the server of the settings and a session on it.
     *
     * @param settings        The settings of the connection.
     * @param log             The log.
     * @param warningListener Takes the warnings of the client.
     * @return The client of the session.
     * @throws ErrorException If the server can't be reached or refuses the session.
     */
    IHiveClient<?> createClient(HiveJDBCSettings settings, ILogger log, IWarningListener warningListener)
        throws ErrorException;

    /**
     * @param mode A service discovery mode.
     * @param log  The log.
     * @return true when the clients can find their server that way.
     * @throws ErrorException If it can't be told.
     */
    boolean supportServiceDiscoveryMode(ServiceDiscoveryMode mode, ILogger log) throws ErrorException;
}
