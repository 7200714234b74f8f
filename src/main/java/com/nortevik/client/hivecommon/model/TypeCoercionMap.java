package com.nortevik.client.hivecommon.model;

/**
 * A custom mapping of a server type to a SQL type.
 */
public class TypeCoercionMap
{
}
