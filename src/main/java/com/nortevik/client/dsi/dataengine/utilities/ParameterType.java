package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The direction of a query parameter.
 */
public enum ParameterType
{
    INPUT
}
