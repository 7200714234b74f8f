// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

/**
 * How a table is opened: to read it, or to change it too.
 */
public enum OpenTableType
{
    READ_ONLY,
    READ_WRITE
}
