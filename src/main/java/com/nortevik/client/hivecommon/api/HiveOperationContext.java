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
    public TOperationHandle m_operationHandle;
    public TTableSchema m_schema;

    /** The java.sql.Types of the result set's columns, once known. */
    public int[] m_columnTypes;

    public boolean m_isArrowResult;
    public boolean m_isLz4Compressed;
    public boolean m_isServerReturnedResultLinks;
    public boolean m_hasOpenOperation;
    public boolean m_serverHasMoreRows = true;
    /** Where the next fetch starts, unless -1. */
    public long m_fetchStartRowOffset = -1;

    public HiveOperationContext(HiveJDBCSettings settings)
    {
        m_settings = settings;
    }

    public ILogger getLogger()
    {
        return m_logger;
    }
}
