package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The description of a result column.
 */
public class ColumnMetadata
{
    private TypeMetadata m_typeMetadata;

    private String m_name;

    private String m_label;

    private String m_catalogName;

    private String m_schemaName;

    private String m_tableName;

    private long m_columnLength;

    private Nullable m_nullable = Nullable.UNKNOWN;

    private boolean m_caseSensitive;

    public ColumnMetadata(TypeMetadata typeMetadata)
    {
        m_typeMetadata = typeMetadata;
        m_columnLength = typeMetadata.getPrecision();
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public void setTypeMetadata(TypeMetadata typeMetadata)
    {
        m_typeMetadata = typeMetadata;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * @return The label, or the name when no label is set.
     */
    public String getLabel()
    {
        return (null == m_label) ? m_name : m_label;
    }

    public void setLabel(String label)
    {
        m_label = label;
    }

    public String getCatalogName()
    {
        return m_catalogName;
    }

    public void setCatalogName(String catalogName)
    {
        m_catalogName = catalogName;
    }

    public String getSchemaName()
    {
        return m_schemaName;
    }

    public void setSchemaName(String schemaName)
    {
        m_schemaName = schemaName;
    }

    public String getTableName()
    {
        return m_tableName;
    }

    public void setTableName(String tableName)
    {
        m_tableName = tableName;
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

    public boolean isCaseSensitive()
    {
        return m_caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive)
    {
        m_caseSensitive = caseSensitive;
    }
}
