package com.nortevik.client.dsi.utilities;

/**
 * Message keys of the DSI layer.
 */
public enum DSIMessageKey
{
    NOT_IMPLEMENTED
}
