/*
 * Describes one statement parameter by its direction, type metadata and nullability, all fixed at
 * construction.
 */
package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The description of a statement parameter.
 */
public class ParameterMetadata
{
    private final ParameterType m_parameterType;

    private final TypeMetadata m_typeMetadata;

    private final Nullable m_nullable;

    public ParameterMetadata(int index, ParameterType parameterType, int sqlType)
    {
        // The short form builds the type from a Types code, so precision and scale take
        // TypeMetadata's defaults, and the parameter is marked NULLABLE.
        this(index, parameterType, new TypeMetadata(sqlType), 0L, null, false, Nullable.NULLABLE);
    }

    public ParameterMetadata(
        int index,
        ParameterType parameterType,
        TypeMetadata typeMetadata,
        long columnLength,
        Object defaultValue,
        boolean isDefaultUsed,
        Nullable nullable)
    {
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_nullable = nullable;
    }

    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public Nullable getNullable()
    {
        return m_nullable;
    }
}
