// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser.parsetree;

import com.nortevik.client.sqlengine.parser.type.PTNonterminalType;

/**
 * A non-terminal node of a given kind, e.g. a statement.
 */
public class PTNonterminalNode extends AbstractPTNonterminalNode
{
    private final PTNonterminalType m_type;

    public PTNonterminalNode(PTNonterminalType type)
    {
        m_type = type;
    }

    public PTNonterminalType getNonterminalType()
    {
        return m_type;
    }
}
