package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * How a table is opened: to read it, or to change it too.
 */
public enum OpenTableType
{
    READ_ONLY,
    READ_WRITE
}
