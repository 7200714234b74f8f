package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkDirectResults;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state of one executed statement or metadata operation.
 */
public class HiveExecutionContext extends HiveOperationContext
{
    /** The answer of the execution. */
    public TExecuteStatementResp m_executeResponse;

    /** The first page of results that came with the answer, not yet handed to a buffer. */
    public TFetchResultsResp m_directFetchResponse;

    /** The number of rows that the statement modified, -1 when unknown. */
    public long m_rowCount = -1;

    /** Whether the statement answers a result set. */
    public boolean m_hasResultSet;

    /** Set when the user cancels the statement. */
    public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

    /** Whether the LIMIT 0 query for prepared-statement metadata could not be parsed. */
    public boolean m_isLimitZeroQueryParseFailed;

    /**
     * @param settings The settings of the connection.
     */
    public HiveExecutionContext(HiveJDBCSettings settings)
    {
        super(settings);
    }

    /**
     * Takes in the direct results that came with the answer of the execution: keeps their
     * first page for the first fetch, and notes when the server closed the operation there.
     *
     * @param log           The log.
     * @param directResults The direct results.
     * @throws ErrorException If they can't be taken in.
     */
    protected void handleDirectResultsResp(ILogger log, TSparkDirectResults directResults) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, directResults);
        m_directFetchResponse = directResults.getResultSet();
        if (directResults.isSetCloseOperation())
        {
            m_hasOpenOperation = false;
        }
    }
}
