package com.nortevik.client.dsi.dataengine.utilities;

/**
 * How the rows of a metadata result are ordered.
 */
public enum OrderType
{
    NONE,
    JDBC_STANDARD
}
