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
 * One page of fetched results; subclasses read the row-based, column-based and Arrow forms.
 */
public abstract class HiveServer2BaseBuffer
{
    public TFetchResultsResp m_hiveServer2Buffer;
    protected int m_numRows;
    protected ILogger m_logger;
    protected HiveJDBCSettings m_settings;

    protected HiveServer2BaseBuffer(ILogger log, HiveJDBCSettings settings)
    {
        m_logger = log;
        m_settings = settings;
    }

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
     * True when the row is past the page, so the next page must be fetched.
     */
    public boolean isGetNextBuffer(int rowIndex) throws ErrorException
    {
        return rowIndex >= m_numRows;
    }

    /**
     * Moves on to a row before getData() reads it; called for each row of the page after the first.
     */
    public void parseRow(int rowIndex) throws ErrorException
    {
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss[.fffffffff]", a 'T' separator or a date alone.
     */
    protected Timestamp convertTimestamp(String value)
    {
        String text = value.trim().replace('T', ' ');
        return Timestamp.valueOf((10 == text.length()) ? text + " 00:00:00" : text);
    }

    /**
     * Copies a cell of the page into the output; true when more of the value is left to copy.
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
