package com.wellerix.impala.dsi.core.utilities;

/**
 * A typed property value.
 */
public class Variant
{
    public static final int TYPE_STRING = 0;

    public static final int TYPE_BOOLEAN = 1;

    public static final int TYPE_LONG = 2;

    public static final int TYPE_SHORT = 5;

    public static final int TYPE_INT = 6;

    private final int m_type;

    private final Object m_value;

    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    public String getString()
    {
        return (null == m_value) ? null : m_value.toString();
    }

    public boolean getBoolean()
    {
        if (m_value instanceof Boolean)
        {
            return (Boolean) m_value;
        }
        return (m_value instanceof Number)
            ? 0 != ((Number) m_value).longValue() : Boolean.parseBoolean(getString());
    }

    public long getLong()
    {
        return (m_value instanceof Number) ? ((Number) m_value).longValue() : Long.parseLong(getString().trim());
    }

    public int getInt()
    {
        return (int) getLong();
    }

    public short getShort()
    {
        return (short) getLong();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
