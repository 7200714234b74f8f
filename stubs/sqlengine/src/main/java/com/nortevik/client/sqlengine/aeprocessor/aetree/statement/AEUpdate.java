package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * An UPDATE statement.
 */
public class AEUpdate extends AERowCountStatement
{
}
