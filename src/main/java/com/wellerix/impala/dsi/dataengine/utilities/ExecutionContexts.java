package com.wellerix.impala.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The parameter sets of one execution: one per batch entry (one for a plain execution).
 */
public class ExecutionContexts
{
    private final List<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

    /**
     * Contexts are kept in the order added, which is the batch order.
     */
    public void addContext(ExecutionContext context)
    {
        m_contexts.add(context);
    }

    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }
}
