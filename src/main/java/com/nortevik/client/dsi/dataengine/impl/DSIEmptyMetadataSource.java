/*
 * An in-memory metadata source over an empty list, so its first moveToNextRow already returns
 * false.
 */
package com.nortevik.client.dsi.dataengine.impl;

import com.nortevik.client.support.ILogger;

import java.util.ArrayList;

/**
 * A metadata source without rows.
 */
public class DSIEmptyMetadataSource extends DSIInMemoryMetadataSource
{
    public DSIEmptyMetadataSource(ILogger logger)
    {
        super(logger, new ArrayList<>());
    }
}
