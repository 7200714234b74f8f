package com.nortevik.client.hivecommon.core;

/**
 * A statement of a connection.
 */
public class HiveJDBCStatement
{
}
