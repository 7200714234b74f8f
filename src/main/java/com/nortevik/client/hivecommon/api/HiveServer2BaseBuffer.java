package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.util.List;

/**
 * One page of fetched results, as the server sent it; subclasses read the row-based,
 * column-based and Arrow forms.
 */
public abstract class HiveServer2BaseBuffer
{
    /** The fetch answer that holds the page. */
    public TFetchResultsResp m_hiveServer2Buffer;

    /** The number of rows in the page. */
    protected int m_numRows;

    protected ILogger m_logger;

    protected HiveJDBCSettings m_settings;

    /**
     * @param log      The log.
     * @param settings The settings of the connection.
     */
    protected HiveServer2BaseBuffer(ILogger log, HiveJDBCSettings settings)
    {
        m_logger = log;
        m_settings = settings;
    }

    /**
     * Takes in a page of results.
     *
     * @param buffer The fetch answer that holds the page.
     * @throws ErrorException If the page can't be read.
     */
    public void initializeBuffer(TFetchResultsResp buffer) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_hiveServer2Buffer = buffer;
        handleInitializeBuffer();
        setNumRows();
    }

    public TFetchResultsResp getHiveServer2Buffer()
    {
        return m_hiveServer2Buffer;
    }

    public int getNumRowsInBuffer()
    {
        return m_numRows;
    }

    /**
     * @param rowIndex The index of a row of the page.
     * @return true when the row is past the page, so the next page must be fetched.
     * @throws ErrorException If the page can't be read.
     */
    public boolean isGetNextBuffer(int rowIndex) throws ErrorException
    {
        return rowIndex >= m_numRows;
    }

    /**
     * Moves on to a row before getData() reads it; called for each row of the page after the
     * first (the column-based page advances its null-bitmap position by one row).
     *
     * @param rowIndex The index of a row of the page.
     * @throws ErrorException If the row can't be read.
     */
    public void parseRow(int rowIndex) throws ErrorException
    {
    }

    /**
     * @param value A timestamp as the server writes it, "yyyy-MM-dd HH:mm:ss[.fffffffff]".
     * @return The timestamp.
     */
    protected Timestamp convertTimestamp(String value)
    {
        String text = value.trim().replace('T', ' ');
        return Timestamp.valueOf((10 == text.length()) ? text + " 00:00:00" : text);
    }

    /**
     * Copies a cell of the page into the output.
     *
     * @return true when more of the value is left to copy.
     * @throws ErrorException If the value can't be converted.
     */
    public abstract boolean getData(int columnIndex, long offset, long maxSize, DataWrapper outputBuffer,
        int rowIndex, short targetType, String query, HiveJDBCSettings settings) throws ErrorException;

    public abstract List<Integer> getIntColumn(int columnIndex) throws ErrorException;

    public abstract int getNumColumns();

    public abstract List<String> getStringColumn(int columnIndex) throws ErrorException;

    public abstract void close();

    protected abstract void setNumRows() throws ErrorException;

    protected abstract void handleInitializeBuffer() throws ErrorException;
}
