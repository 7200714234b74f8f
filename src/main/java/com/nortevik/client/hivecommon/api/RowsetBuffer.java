package com.nortevik.client.hivecommon.api;

/**
 * Holds the page of results that a result set reads, and whether more pages follow.
 *
 * @param <T> The kind of page.
 */
public class RowsetBuffer<T extends HiveServer2BaseBuffer>
{
    /** Whether the server may have rows after this page. */
    public boolean m_bufferHasMoreRows = true;

    private T m_buffer;

    public T getBuffer()
    {
        return m_buffer;
    }

    public void setBuffer(T buffer)
    {
        m_buffer = buffer;
    }

    /**
     * @return The number of rows in the page, 0 without a page.
     */
    public int getNumRows()
    {
        return (null == m_buffer) ? 0 : m_buffer.getNumRowsInBuffer();
    }
}
