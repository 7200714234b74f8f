/*
 * Plays the SQL engine's executor for a translated query but keeps no state except the logger. The
 * constructor logs its arguments and drops every one except the logger. Callers asking about
 * parameters see none: the metadata list is empty and the count is zero, so the parameter-pushing
 * methods have nothing to receive and do nothing. Running the statement or reading its results
 * fails with the driver's general NOT_IMPLEMENTED error. Cancel, clear and close return without
 * doing anything, so cleanup paths around this executor do not fail because of it.
 */
package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContexts;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResults;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.dsi.dataengine.utilities.ParameterMetadata;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.dsi.utilities.DSIMessageKey;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.nortevik.client.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.nortevik.client.sqlengine.dsiext.dataengine.SqlQueryExecutorContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The executor of a query that the SQL engine translated. Translated execution is not written
 * yet: the statements take no parameters and executing them answers NOT_IMPLEMENTED.
 */
public class HiveJDBCDSIExtQueryExecutor extends SqlQueryExecutor
{
    /**
     * This is the only constructor argument kept, so that later calls can log their entrance.
     */
    private ILogger m_logger;

    public HiveJDBCDSIExtQueryExecutor(AEStatements statements, SqlQueryExecutorContext context, ILogger log,
        HiveJDBCSettings settings, IHiveClient client, HiveJDBCStatement statement,
        HiveJDBCCommonConnection connection, boolean isDirectExecute, ConnSettingRequestMap requestMap)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, statements, context, isDirectExecute);
        m_logger = log;
    }

    @Override
    public void prepareResults() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void cancelExecute()
    {
    }

    @Override
    public void clearCancel()
    {
    }

    @Override
    public void clearPushedParamData() throws ErrorException
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, contexts, warningListener);
        // Execution fails before looking at the contexts. getResults fails with the same error on
        // its own, so no path through this executor produces results.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public void finalizePushedParamData() throws ErrorException
    {
    }

    @Override
    public List<ParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        // A new empty list is returned on each call, which agrees with getNumParams returning
        // zero.
        return new ArrayList<ParameterMetadata>();
    }

    @Override
    public int getNumParams() throws ErrorException
    {
        return 0;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> types) throws ErrorException
    {
    }

    @Override
    public void pushParamData(int index, ParameterInputValue value) throws ErrorException
    {
    }
}
