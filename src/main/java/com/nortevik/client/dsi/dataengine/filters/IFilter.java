package com.nortevik.client.dsi.dataengine.filters;

import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Decides whether a row of a metadata source belongs to the result.
 */
public interface IFilter
{
    /** true when the source's current row belongs to the result. */
    boolean filter(IMetadataSource source) throws ErrorException;
}
