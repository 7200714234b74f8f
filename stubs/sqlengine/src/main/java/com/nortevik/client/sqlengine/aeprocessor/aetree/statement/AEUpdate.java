// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * An UPDATE statement.
 */
public class AEUpdate extends AERowCountStatement
{
}
