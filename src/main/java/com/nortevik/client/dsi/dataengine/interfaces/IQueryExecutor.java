/*
 * Declares what runs a prepared query: its parameter count and descriptions, and the pushing of
 * parameter types and values. It also covers execution once per context of an ExecutionContexts,
 * with a listener for warnings, then the results afterwards, cancellation and closing.
 */
package com.nortevik.client.dsi.dataengine.interfaces;

import com.nortevik.client.dsi.dataengine.utilities.ExecutionContexts;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResults;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.dsi.dataengine.utilities.ParameterMetadata;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.dsi.exceptions.BadDefaultParamException;
import com.nortevik.client.dsi.exceptions.ExecutingException;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.dsi.exceptions.ParsingException;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Runs a prepared query.
 */
public interface IQueryExecutor
{
    void cancelExecute();

    void clearCancel();

    void clearPushedParamData() throws ErrorException;

    void close();

    /**
     * Runs the query once per execution context.
     */
    void execute(ExecutionContexts contexts, IWarningListener warningListener)
        throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException,
        OperationCanceledException;

    void finalizePushedParamData() throws ErrorException;

    List<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    int getNumParams() throws ErrorException;

    /**
     * The results come back in order, each one a result set or a row count.
     */
    ExecutionResults getResults() throws ErrorException;

    void pushMappedParamTypes(Map<Integer, TypeMetadata> types) throws ErrorException;

    /**
     * Can fail with BadDefaultParamException, the error for a parameter with no value and no
     * default.
     */
    void pushParamData(int index, ParameterInputValue value) throws BadDefaultParamException, ErrorException;
}
