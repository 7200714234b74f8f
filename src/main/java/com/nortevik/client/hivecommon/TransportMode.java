package com.nortevik.client.hivecommon;

/**
 * How the driver reaches the server: Thrift over a socket, or Thrift in HTTP requests.
 */
public enum TransportMode
{
    BINARY,
    HTTP
}
