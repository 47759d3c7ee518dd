package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The value of one input parameter with its metadata.
 */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;

    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data)
    {
        m_metadata = metadata;
        m_data = data;
    }

    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    public DataWrapper getData()
    {
        return m_data;
    }
}
