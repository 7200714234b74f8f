/*
 * Serves metadata rows from a list held in memory, one map per row from column tag to text. A
 * cursor starts before the first row, and moveToNextRow advances it. getMetadata reads the current
 * row's text for a tag and hands it to outputVarCharStringData with the offset and maxSize.
 * moveToNextRow must return true before getMetadata is called, since index -1 makes List.get
 * throw.
 */
package com.nortevik.client.dsi.dataengine.impl;

import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.dsi.dataengine.utilities.DSITypeUtilities;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.util.List;
import java.util.Map;

/**
 * A metadata source whose rows are held in memory, each as its values (character strings) by
 * column tag; a tag that a row lacks reads as null.
 */
public class DSIInMemoryMetadataSource implements IMetadataSource
{
    protected ILogger m_logger;

    protected List<Map<MetadataSourceColumnTag, String>> m_rows;

    /**
     * -1 means the cursor is before the first row.
     */
    private int m_currentIndex = -1;

    public DSIInMemoryMetadataSource(ILogger logger, List<Map<MetadataSourceColumnTag, String>> rows)
    {
        LogUtilities.logFunctionEntrance(logger, rows);
        m_logger = logger;
        m_rows = rows;
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);
        // A tag that the row's map lacks passes null on as the value.
        return DSITypeUtilities.outputVarCharStringData(
            m_rows.get(m_currentIndex).get(columnTag), data, offset, maxSize);
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // With two rows the index goes -1, 0, 1; the third call returns false and leaves it at 1.
        if (m_currentIndex + 1 >= m_rows.size())
        {
            return false;
        }
        m_currentIndex++;
        return true;
    }
}
