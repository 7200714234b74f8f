package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTableSchema;
import com.nortevik.client.support.ILogger;

/**
 * The state of one server operation whose results are fetched.
 */
public class HiveOperationContext
{
    public HiveJDBCSettings m_settings;
    public ILogger m_logger;

    /** The handle of the operation on the server. */
    public TOperationHandle m_operationHandle;

    /** The result set's schema, once known. */
    public TTableSchema m_schema;

    /** The java.sql.Types of the result set's columns, once known. */
    public int[] m_columnTypes;

    /** Whether the server answers Arrow batches. */
    public boolean m_isArrowResult;

    /** Whether the Arrow batches or result files are LZ4-frame-compressed. */
    public boolean m_isLz4Compressed;

    /** Whether the server answers result links rather than rows. */
    public boolean m_isServerReturnedResultLinks;

    /** Whether the operation is still open on the server. */
    public boolean m_hasOpenOperation;

    /** Whether the server has rows that are not fetched yet. */
    public boolean m_serverHasMoreRows = true;

    /**
     * @param settings The settings of the connection.
     */
    public HiveOperationContext(HiveJDBCSettings settings)
    {
        m_settings = settings;
    }

    public ILogger getLogger()
    {
        return m_logger;
    }
}
