package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The value of one input parameter.
 */
public class ParameterInputValue
{
    private final DataWrapper m_data;

    public ParameterInputValue(DataWrapper data)
    {
        m_data = data;
    }

    /**
     * Shared, not copied; changes to the wrapper show here.
     */
    public DataWrapper getData()
    {
        return m_data;
    }
}
