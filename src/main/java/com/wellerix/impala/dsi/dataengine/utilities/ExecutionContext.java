package com.wellerix.impala.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One set of parameter values, in parameter order.
 */
public class ExecutionContext
{
    /**
     * Mutable list returned as is; callers add the values to it.
     */
    private final List<ParameterInputValue> m_inputs = new ArrayList<ParameterInputValue>();

    public List<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
