package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSIStatement;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.IExecutorUtility;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCDataEngine;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A statement of a connection: makes the data engine that prepares its queries, knows the
 * JDBC method that runs them and cancels the one that is running. Property 3 is the query
 * timeout in seconds (0 for none).
 */
public class HiveJDBCStatement extends DSIStatement
{
    /** The JDBC method that runs the statement. */
    public enum ExecuteMethodType
    {
        EXECUTE,
        EXECUTE_QUERY,
        EXECUTE_UPDATE
    }

    private final HiveJDBCCommonConnection m_connection;

    private ExecuteMethodType m_executeType = ExecuteMethodType.EXECUTE;

    // The executor of the query that runs or ran last; cancel() may come from another thread.
    private volatile IQueryExecutor m_currentExecutor;

    public HiveJDBCStatement(HiveJDBCCommonConnection connection)
    {
        super(connection);
        m_connection = connection;
        setProperty(3, new Variant(Variant.TYPE_UINT32, 0));
    }

    public HiveJDBCDataEngine createDataEngine() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        return new HiveJDBCDataEngine(this, m_connection.getRequestMap());
    }

    public ExecuteMethodType getExecuteType()
    {
        return m_executeType;
    }

    public void setExecuteType(ExecuteMethodType executeType)
    {
        m_executeType = executeType;
    }

    public void setCurrentExecutor(IQueryExecutor executor)
    {
        m_currentExecutor = executor;
    }

    /**
     * Nothing to switch: HS2Client always runs statements asynchronously (runAsync, then polls) so that they can be
     * canceled.
     */
    public void setAsyncExecution(boolean isAsync) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), isAsync);
    }

    /**
     * Cancels the current executor's operation on the server; the executor ends with an OperationCanceledException.
     */
    public void cancel() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        HiveExecutionContext context = getCurrentContext();
        IHiveClient<?> client = m_connection.getHiveClient();
        if (null != context && null != client)
        {
            context.m_isManualCanceled.set(true);
            client.cancelOperation(context);
        }
    }

    /**
     * Clears a cancel that the current operation has not yet taken.
     */
    public void clearCancel()
    {
        LogUtilities.logFunctionEntrance(getLog());
        HiveExecutionContext context = getCurrentContext();
        if (null != context)
        {
            context.m_isManualCanceled.set(false);
        }
    }

    public void close()
    {
        LogUtilities.logFunctionEntrance(getLog());
        IQueryExecutor executor = m_currentExecutor;
        m_currentExecutor = null;
        if (null != executor)
        {
            executor.close();
        }
    }

    private HiveExecutionContext getCurrentContext()
    {
        IQueryExecutor executor = m_currentExecutor;
        return (executor instanceof IExecutorUtility) ? ((IExecutorUtility) executor).getExeContext() : null;
    }

    private ILogger getLog()
    {
        return m_connection.getConnectionLog();
    }
}
