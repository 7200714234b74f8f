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
    public TExecuteStatementResp m_executeResponse;

    /** The first page of results that came with the answer, not yet handed to a buffer. */
    public TFetchResultsResp m_directFetchResponse;

    /** The number of rows that the statement modified, -1 when unknown. */
    public long m_rowCount = -1;
    public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

    /** Whether the LIMIT 0 query for prepared-statement metadata could not be parsed. */
    public boolean m_isLimitZeroQueryParseFailed;

    public HiveExecutionContext(HiveJDBCSettings settings)
    {
        super(settings);
    }

    /**
     * Keeps the first page of the direct results for the first fetch, and notes when the server closed the operation.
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
