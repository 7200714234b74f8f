// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * A statement that answers a row count.
 */
public abstract class AERowCountStatement implements IAEStatement
{
}
