/*
 * Answers the shared Hive code's questions about Spark servers. Most answers are constants that
 * ignore the server version; only native parameterized queries depend on the negotiated protocol
 * version.
 */
package com.nortevik.client.spark.core;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.IServerVersion;
import com.nortevik.client.hivecommon.IServerVersionUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;

/**
 * What Spark servers support.
 */
public class SparkJDBCServerVersionUtils implements IServerVersionUtils
{
    @Override
    public String getDriverNamePrefix()
    {
        // The text that begins the driver's name.
        return "SparkJDBC";
    }

    @Override
    public boolean hasIssueWithNullTypeData(IServerVersion version)
    {
        // The version argument is not consulted by this method or by the other constant answers.
        return false;
    }

    @Override
    public boolean isDisableLimitZeroForSimpleQuery()
    {
        return false;
    }

    @Override
    public boolean needsInsertOptimization(IServerVersion version)
    {
        return false;
    }

    @Override
    public boolean supportI16BufferForSmallInt(IServerVersion version)
    {
        return true;
    }

    /**
     * Spark servers take parameters apart from the query text from SPARK_CLI_SERVICE_PROTOCOL_V8 on.
     */
    @Override
    public boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings settings)
    {
        // With no negotiated protocol version the answer is false. Protocol versions are compared
        // by numeric value, so V8 and every later version pass, and V7 does not.
        return null != settings.m_protocolVersion
            && settings.m_protocolVersion.getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8.getValue();
    }

    @Override
    public boolean supportsNestedDataTypes(IServerVersion version)
    {
        return true;
    }
}
