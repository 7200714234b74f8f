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
    List<ColumnMetadata> getSelectColumns() throws ErrorException;

    /** Moves to the next row, false when there is none; the cursor starts before the first. */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Copies a cell (column from 0) of the current row into data, from offset and of maxSize at the
     * most (-1 for all); true when more of the value is left.
     */
    boolean getData(int column, DataWrapper data, long offset, long maxSize) throws ErrorException;

    /** Releases the result and what it holds on the server. */
    void close();
}
