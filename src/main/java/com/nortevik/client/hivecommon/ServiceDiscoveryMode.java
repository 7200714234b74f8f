package com.nortevik.client.hivecommon;

/**
 * How the server endpoints are found: given in the URL, or from status endpoints.
 */
public enum ServiceDiscoveryMode
{
    NO_SERVICE_DISCOVERY,
    AOSS
}
