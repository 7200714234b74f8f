/*
 * Gives two fixed rows, TABLE then VIEW, each holding only the TABLE_TYPE tag, so any other tag
 * reads null.
 */
package com.nortevik.client.dsi.dataengine.impl;

import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.support.ILogger;

import java.util.List;
import java.util.Map;

/**
 * The table types of the warehouse: TABLE and VIEW.
 */
public class DSITableTypeOnlyMetadataSource extends DSIInMemoryMetadataSource
{
    public DSITableTypeOnlyMetadataSource(ILogger logger)
    {
        super(logger, List.of(Map.of(MetadataSourceColumnTag.TABLE_TYPE, "TABLE"),
            Map.of(MetadataSourceColumnTag.TABLE_TYPE, "VIEW")));
    }
}
