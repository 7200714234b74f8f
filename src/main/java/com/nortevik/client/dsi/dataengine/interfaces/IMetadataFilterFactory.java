package com.nortevik.client.dsi.dataengine.interfaces;

import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Makes the filters of a metadata result from its restrictions.
 */
public interface IMetadataFilterFactory
{
    /** Adds to filters, and to literalRestrictions the restrictions that are literal values by column. */
    void createFilters(MetadataSourceID id, ArrayList<String> restrictionPatterns, String catalogName,
        String schemaName, boolean isODBC2, DSIEnvironment environment, ArrayList<IFilter> filters,
        Map<MetadataSourceColumnTag, String> literalRestrictions) throws ErrorException;
}
