package com.nortevik.client.dsi.dataengine.interfaces;

import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;

/**
 * The rows of a query or metadata result, read forward.
 */
public interface IResultSet
{
    /**
     * @return The columns of the result.
     */
    List<ColumnMetadata> getSelectColumns() throws ErrorException;

    /**
     * Moves to the next row; the cursor starts before the first.
     *
     * @return false when there is no next row.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Copies a cell of the current row into data.
     *
     * @param column  The column, from 0.
     * @param data    Receives the value.
     * @param offset  The offset in the value to copy from.
     * @param maxSize The size to copy at the most, -1 for all.
     * @return true when more of the value is left to copy.
     */
    boolean getData(int column, DataWrapper data, long offset, long maxSize) throws ErrorException;

    /**
     * Releases the result and what it holds on the server.
     */
    void close();
}
