package com.nortevik.client.jdbc.common;

/**
 * Test-only behaviours that a setting can switch on.
 */
public enum CommonTestProperty {
    EnableTestResultFileListLimit
}
