package com.nortevik.client.hivecommon;

/**
 * The kinds of server; the HiveServerType setting 2 is HiveServer2.
 */
public enum HiveServerType
{
    HiveServer2
}
