package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The description of a result column.
 */
public class ColumnMetadata
{
    private final TypeMetadata m_typeMetadata;

    private String m_name;

    private long m_columnLength;

    /**
     * UNKNOWN until setNullable is called.
     */
    private Nullable m_nullable = Nullable.UNKNOWN;

    public ColumnMetadata(TypeMetadata typeMetadata)
    {
        m_typeMetadata = typeMetadata;
        // Starts at the type's default precision, which is Integer.MAX_VALUE for character and
        // binary types until setColumnLength.
        m_columnLength = typeMetadata.getPrecision();
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    /**
     * Null until setName, and getLabel follows it.
     */
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * @return The label, which is the name.
     */
    public String getLabel()
    {
        return m_name;
    }

    /**
     * @return The length in characters or bytes (character and binary types), else the precision.
     */
    public long getColumnLength()
    {
        return m_columnLength;
    }

    public void setColumnLength(long columnLength)
    {
        m_columnLength = columnLength;
    }

    public Nullable getNullable()
    {
        return m_nullable;
    }

    public void setNullable(Nullable nullable)
    {
        m_nullable = nullable;
    }
}
