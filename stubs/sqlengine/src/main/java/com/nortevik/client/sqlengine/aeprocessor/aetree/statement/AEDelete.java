package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * An DELETE statement.
 */
public class AEDelete extends AERowCountStatement
{
}
