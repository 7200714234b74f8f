package com.nortevik.client.dsi.dataengine.interfaces;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The rows of one kind of metadata, read forward, by column tag.
 */
public interface IMetadataSource
{
    void close();

    void closeCursor() throws ErrorException;

    /**
     * Copies a cell of the current row into data.
     *
     * @param columnTag The column.
     * @param offset    The offset in the value to copy from.
     * @param maxSize   The size to copy at the most, -1 for all.
     * @param data      Receives the value.
     * @return true when more of the value is left to copy.
     */
    boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
        throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    boolean moveToNextRow() throws ErrorException;
}
