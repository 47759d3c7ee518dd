/*
 * Wraps one property value for reading as text or as a number; getLong casts to Number, so a
 * String value throws ClassCastException there.
 */
package com.wellerix.impala.dsi.core.utilities;

/**
 * A typed property value.
 */
public class Variant
{
    public static final int TYPE_STRING = 0;

    public static final int TYPE_LONG = 2;

    public static final int TYPE_INT = 6;

    private final Object m_value;

    public Variant(int type, Object value)
    {
        m_value = value;
    }

    public String getString()
    {
        return (null == m_value) ? null : m_value.toString();
    }

    public long getLong()
    {
        return ((Number) m_value).longValue();
    }

    public int getInt()
    {
        // Narrows the long to its low 32 bits, so 4294967297 reads as 1.
        return (int) getLong();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
