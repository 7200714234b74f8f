/*
 * Registers the Spark driver with DriverManager and the DSI singleton when the class loads. It
 * supplies the Spark environment, client factory and Arrow buffers to the shared Hive driver code.
 * One driver-wide ResultFileDownloadManager is created lazily and registers each fetch client that
 * asks for it.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.querytranslation.IQueryGenerator;
import com.nortevik.client.hivecommon.querytranslation.IQueryTranslator;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.spark.arrow.ArrowBuffer;
import com.nortevik.client.spark.core.SparkHiveClientFactory;
import com.nortevik.client.spark.core.SparkJDBCEnvironment;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.DriverManager;
import java.util.List;

/**
 * The driver for Spark SQL warehouses.
 */
public class SparkJDBC42Driver extends HiveJDBCCommonDriver
{
    /**
     * Runs once, when the class loads. If construction or registration fails, the
     * ExceptionInInitializerError makes the class fail to load, so the driver is never
     * half-registered.
     */
    static
    {
        try
        {
            SparkJDBC42Driver driver = new SparkJDBC42Driver();
            DSIDriverSingleton.setInstance(driver);
            DriverManager.registerDriver(driver);
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * One factory instance serves every connection of this driver.
     */
    private final IHiveClientFactory m_clientFactory = new SparkHiveClientFactory();

    // Shared by all connections; created on first use.
    private ResultFileDownloadManager m_resultFileDownloadManager;

    public SparkJDBC42Driver() throws ErrorException
    {
        // Passes the driver's names to the shared Hive driver.
        super("SparkJDBCDriver", "Spark", "SparkJDBC_driver");
    }

    @Override
    public ArrowBuffer createArrowBuffer(ILogger log, List<TColumnDesc> columnDescriptions,
        boolean useResultDecompression, HiveJDBCSettings hiveJDBCSettings)
    {
        // Each call builds a new buffer over the given column descriptions.
        return new ArrowBuffer(log, columnDescriptions, useResultDecompression, hiveJDBCSettings);
    }

    @Override
    protected DSIEnvironment createEnvironment()
    {
        LogUtilities.logFunctionEntrance(getDriverLog());
        return new SparkJDBCEnvironment(this);
    }

    @Override
    public IHiveClientFactory getClientFactory()
    {
        return m_clientFactory;
    }

    // Query translation is not written yet: the driver sends the query text as it is.
    @Override
    public IQueryGenerator getQueryGenerator()
    {
        return null;
    }

    @Override
    public IQueryTranslator getQueryTranslator()
    {
        return null;
    }

    /**
     * Also registers the client with the download manager.
     */
    public synchronized ResultFileDownloadManager getResultFileDownloadManager(DownloadableFetchClient client)
    {
        // Synchronized, so concurrent callers still create at most one manager. The same manager
        // is kept for the driver's lifetime, even after its last client unregisters and its
        // downloads are aborted. Registration goes into a set, so registering one client twice is
        // harmless.
        LogUtilities.logFunctionEntrance(getDriverLog(), client);
        if (null == m_resultFileDownloadManager)
        {
            m_resultFileDownloadManager = new ResultFileDownloadManager(getDriverLog());
        }
        m_resultFileDownloadManager.registerClient(client);
        return m_resultFileDownloadManager;
    }

    @Override
    public boolean supportsArrowSerialization()
    {
        // The server's Arrow result sets are accepted in place of row sets.
        return true;
    }
}
