package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;

import java.util.List;

/**
 * What the client asks of the query executor whose statement it runs.
 */
public interface IExecutorUtility
{
    HiveExecutionContext getExeContext();

    void setExeContext(HiveExecutionContext context);

    HiveJDBCStatement getStatement();

    /**
     * In milliseconds, 0 for none.
     */
    int getQueryTimeout() throws Exception;

    /**
     * The parameters sent apart from the query text, or null.
     */
    List<TSparkParameter> getParameterList();
}
