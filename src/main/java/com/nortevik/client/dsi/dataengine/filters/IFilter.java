package com.nortevik.client.dsi.dataengine.filters;

import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Decides whether a row of a metadata source belongs to the result.
 */
public interface IFilter
{
    /**
     * @param source The source, on the row to decide.
     * @return true when the row belongs to the result.
     */
    boolean filter(IMetadataSource source) throws ErrorException;
}
