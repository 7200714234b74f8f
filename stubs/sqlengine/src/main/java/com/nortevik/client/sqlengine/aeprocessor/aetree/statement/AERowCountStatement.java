package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * A statement that answers a row count.
 */
public abstract class AERowCountStatement implements IAEStatement
{
}
