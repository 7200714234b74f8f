/*
 * Collects an execution's results in the order they are added, wrapping each result set or row
 * count as an ExecutionResult.
 */
package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;

import java.util.ArrayList;

/**
 * The results of an execution, in order.
 */
public class ExecutionResults
{
    private final ArrayList<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    public void addResultSet(IResultSet resultSet)
    {
        m_results.add(new ExecutionResult(resultSet));
    }

    public void addRowCountResult(DSISimpleRowCountResult rowCount)
    {
        m_results.add(new ExecutionResult(rowCount));
    }

    /**
     * Returns the live list, so changes a caller makes show up here.
     */
    public ArrayList<ExecutionResult> getResults()
    {
        return m_results;
    }
}
