package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

/**
 * A statement of the algebraic expression tree.
 */
public interface IAEStatement
{
}
