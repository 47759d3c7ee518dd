/*
 * Maps java.sql.Types codes to readable type names and to the Java class names that values of each
 * code are returned as. getClassName has the same cases as TypeConverter.toObject, whose contract
 * is to return an object of the class named here, so adding a code to one switch means adding it
 * to the other.
 */
package com.wellerix.impala.utilities;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * Names and Java classes of the java.sql.Types codes.
 */
public final class TypeNames
{
    private TypeNames()
    {
    }

    public static String getTypeName(int sqlType)
    {
        try
        {
            // JDBCType.valueOf(int) throws IllegalArgumentException for a code it does not define,
            // so a code outside the standard set, such as -9999, gives UNKNOWN instead of an
            // error.
            return JDBCType.valueOf(sqlType).getName();
        }
        catch (IllegalArgumentException e)
        {
            return "UNKNOWN";
        }
    }

    /**
     * @return The name of the class of the values of the type (ResultSetMetaData.getColumnClassName).
     */
    public static String getClassName(int sqlType)
    {
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT:
                return Byte.class.getName();
            case Types.SMALLINT:
                return Short.class.getName();
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            // JDBC FLOAT is double precision, so FLOAT and DOUBLE both report Double, and only
            // REAL reports Float.
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return java.math.BigDecimal.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // For an array class, getName gives the JVM descriptor "[B", not "byte[]".
                return byte[].class.getName();
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return String.class.getName();
            // Any other code, such as OTHER, JAVA_OBJECT or NULL, reports java.lang.Object.
            default:
                return Object.class.getName();
        }
    }
}
