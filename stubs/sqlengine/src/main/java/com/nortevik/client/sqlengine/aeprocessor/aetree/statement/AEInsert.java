package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * An INSERT statement.
 */
public class AEInsert extends AERowCountStatement
{
}
