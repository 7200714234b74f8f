/*
 * Holds either a result set or a row count: each constructor sets one field and leaves the other
 * null.
 */
package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;

/**
 * One result of an execution: a result set or a row count.
 */
public class ExecutionResult
{
    private final IResultSet m_resultSet;
    private final DSISimpleRowCountResult m_rowCount;

    public ExecutionResult(IResultSet resultSet)
    {
        m_resultSet = resultSet;
        m_rowCount = null;
    }

    public ExecutionResult(DSISimpleRowCountResult rowCount)
    {
        m_resultSet = null;
        m_rowCount = rowCount;
    }

    public IResultSet getResult()
    {
        return m_resultSet;
    }

    /**
     * Tells the two kinds apart, since getRowCount gives -1 both for a result set and for an
     * unknown count.
     */
    public boolean isRowCount()
    {
        return null != m_rowCount;
    }

    /** -1 for a result set. */
    public long getRowCount()
    {
        return (null == m_rowCount) ? -1 : m_rowCount.getRowCount();
    }
}
