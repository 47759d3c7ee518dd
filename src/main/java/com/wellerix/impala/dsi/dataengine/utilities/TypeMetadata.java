/*
 * Builds a column or parameter type from a java.sql.Types code, taking its name from TypeNames and
 * a default precision and scale that the setters may override. isSigned answers from the code
 * alone. ColumnMetadata copies the precision into its column length when it is built, so a
 * precision set later does not reach that length.
 */
package com.wellerix.impala.dsi.dataengine.utilities;

import com.wellerix.impala.utilities.TypeNames;

import java.sql.Types;

/**
 * The SQL type of a column or parameter: a java.sql.Types code, the type name, precision (digits,
 * or length in characters or bytes) and scale.
 */
public class TypeMetadata
{
    private final int m_type;

    private String m_typeName;

    private int m_precision;

    private short m_scale;

    public TypeMetadata(int type)
    {
        m_type = type;
        m_typeName = TypeNames.getTypeName(type);
        m_precision = defaultPrecision(type);
        // Only TIMESTAMP starts with scale 9; every other code starts at 0.
        m_scale = (short) (Types.TIMESTAMP == type ? 9 : 0);
    }

    public int getType()
    {
        return m_type;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public void setTypeName(String typeName)
    {
        m_typeName = typeName;
    }

    public int getPrecision()
    {
        return m_precision;
    }

    public void setPrecision(int precision)
    {
        m_precision = precision;
    }

    public short getScale()
    {
        return m_scale;
    }

    public void setScale(short scale)
    {
        m_scale = scale;
    }

    /**
     * Only the nine numeric codes listed count as signed; BIT, BOOLEAN, character, binary, date
     * and time codes give false.
     */
    public boolean isSigned()
    {
        switch (m_type)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    private static int defaultPrecision(int type)
    {
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            // Each integer precision is the digit count of the type's largest value, e.g.
            // 2147483647 has 10 digits for INTEGER.
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            // REAL 7 and FLOAT or DOUBLE 15 are the decimal digits a 32-bit and a 64-bit binary
            // float keep.
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 38;
            // DATE and TIME are text lengths: 10 for yyyy-MM-dd and 8 for HH:mm:ss.
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            // 19 characters of date and time, 1 for the point and 9 fractional digits make 29,
            // matching the scale of 9.
            case Types.TIMESTAMP:
                return 29;
            // Every code not listed, character and binary ones included, gets Integer.MAX_VALUE
            // until setPrecision changes it.
            default:
                return Integer.MAX_VALUE;
        }
    }
}
