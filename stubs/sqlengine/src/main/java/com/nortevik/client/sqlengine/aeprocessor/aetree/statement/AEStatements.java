// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.aeprocessor.aetree.statement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The statements of one query, as algebraic expression trees.
 */
public class AEStatements
{
    private final List<IAEStatement> m_statements;

    public AEStatements(IAEStatement... statements)
    {
        m_statements = Arrays.asList(statements);
    }

    public Iterator<IAEStatement> getStatementItr()
    {
        return m_statements.iterator();
    }
}
