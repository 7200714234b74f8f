package com.nortevik.client.dsi.dataengine.utilities;

/**
 * Carries one cell value from a result buffer to the JDBC layer.
 */
public class DataWrapper
{
}
