/*
 * Stands for a result with nothing in it: no columns, and no rows from the first moveToNextRow on.
 * getData leaves data untouched and reports nothing more, and close has nothing to release.
 */
package com.nortevik.client.dsi.dataengine.impl;

import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;

import java.util.Collections;
import java.util.List;

/**
 * A result with no columns and no rows.
 */
public class DSIEmptyResultSet implements IResultSet
{
    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }

    @Override
    public boolean getData(int column, DataWrapper data, long offset, long maxSize)
    {
        return false;
    }

    @Override
    public void close()
    {
    }
}
