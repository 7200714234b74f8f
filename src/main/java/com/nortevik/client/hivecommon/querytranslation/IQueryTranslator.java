package com.nortevik.client.hivecommon.querytranslation;

/**
 * Turns the application's queries into parsed queries.
 */
public interface IQueryTranslator
{
}
