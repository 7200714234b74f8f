package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.sqlengine.parser.DefaultLimitChecker;

/**
 * The limits that the parser checks in the queries of a Hive connection: the engine's own.
 */
public class HiveJDBCLimitChecker extends DefaultLimitChecker
{
}
