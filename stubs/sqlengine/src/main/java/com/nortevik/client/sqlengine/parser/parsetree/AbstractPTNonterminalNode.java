// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.parser.parsetree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of the parse tree that has children.
 */
public abstract class AbstractPTNonterminalNode implements IPTNode
{
    private final List<IPTNode> m_children = new ArrayList<IPTNode>();

    public void addChild(IPTNode child)
    {
        m_children.add(child);
    }

    public Iterator<IPTNode> getChildItr()
    {
        return m_children.iterator();
    }

    @Override
    public boolean isTerminalNode()
    {
        return false;
    }
}
