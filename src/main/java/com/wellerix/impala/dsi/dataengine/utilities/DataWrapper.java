/*
 * Carries one value and its type code between result sets, parameters and callers. Each typed
 * getter checks the stored code against a list of accepted codes and throws IncorrectTypeException
 * when none matches, so a VARCHAR value cannot be read as binary.
 */
package com.wellerix.impala.dsi.dataengine.utilities;

import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.utilities.TypeNames;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one SQL value and its java.sql.Types code. The value classes are: String for the
 * character types, byte[] for the binary types, Boolean, Byte, Short, Integer, Long, Float,
 * Double, BigDecimal, java.sql.Date, Time and Timestamp.
 */
public class DataWrapper
{
    /**
     * A new wrapper holds Types.NULL and a null value until setData is called.
     */
    private int m_type = Types.NULL;

    private Object m_value;

    public void setData(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public void setNull(int type)
    {
        setData(type, null);
    }

    /**
     * Takes the other wrapper's reference, so a byte[] value is then shared by both wrappers.
     */
    public void copyData(DataWrapper other)
    {
        setData(other.m_type, other.m_value);
    }

    public boolean isNull()
    {
        // Goes by the value alone, so after setNull(Types.INTEGER) this is true while getType
        // still gives INTEGER.
        return null == m_value;
    }

    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    public String getVarChar() throws IncorrectTypeException
    {
        return (String) get(Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.NCHAR,
            Types.LONGNVARCHAR);
    }

    public String getChar() throws IncorrectTypeException
    {
        // Shares getVarChar's list, so CHAR, VARCHAR and the national and long forms all pass.
        return getVarChar();
    }

    public byte[] getBinary() throws IncorrectTypeException
    {
        return (byte[]) get(Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY);
    }

    public Timestamp getTimestamp() throws IncorrectTypeException
    {
        return (Timestamp) get(Types.TIMESTAMP);
    }

    /**
     * A matching code returns the value even when it is null; on no match, the error names the
     * value and the first code's type name, e.g. getBinary on a VARCHAR names BINARY.
     */
    private Object get(int... types) throws IncorrectTypeException
    {
        for (int t : types)
        {
            if (t == m_type)
            {
                return m_value;
            }
        }
        throw new IncorrectTypeException(
            DefaultMessageSource.JDBC_COMPONENT_ID,
            "CONVERSION_FAILED",
            String.valueOf(m_value),
            TypeNames.getTypeName(types[0]));
    }

    @Override
    public String toString()
    {
        return String.valueOf(m_value);
    }
}
