package com.nortevik.client.dsi.dataengine.impl;

/**
 * The number of rows that a statement modified.
 */
public class DSISimpleRowCountResult
{
    private final long m_rowCount;

    /** -1 when unknown. */
    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    public long getRowCount()
    {
        return m_rowCount;
    }
}
