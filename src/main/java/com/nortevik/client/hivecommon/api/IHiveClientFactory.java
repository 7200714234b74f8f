package com.nortevik.client.hivecommon.api;

/**
 * Makes the clients of a kind of server.
 */
public interface IHiveClientFactory
{
}
