package com.nortevik.client.hivecommon;

/**
 * The version of the server that a connection talks to.
 */
public interface IServerVersion
{
}
