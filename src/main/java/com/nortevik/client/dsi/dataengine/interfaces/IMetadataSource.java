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

    /** Copies a cell of the current row into data, like IResultSet.getData. */
    boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
        throws ErrorException;

    boolean moveToNextRow() throws ErrorException;
}
