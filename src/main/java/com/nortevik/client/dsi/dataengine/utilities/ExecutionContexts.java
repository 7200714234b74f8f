package com.nortevik.client.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The executions of one query: one for a plain execution, one per row of a batch.
 */
public class ExecutionContexts
{
    private final List<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

    public void add(ExecutionContext context)
    {
        m_contexts.add(context);
    }

    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }
}
