package com.nortevik.client.hivecommon.querytranslation;

/**
 * Turns parsed queries into query text for the server.
 */
public interface IQueryGenerator
{
}
