/*
 * Converts the value held in a DataWrapper to the Java type a JDBC getter returns, and maps a Java
 * value back to a java.sql.Types code. toObject and toType dispatch on the target code to one
 * per-type method. Numeric targets share one path: integral range-checks whole numbers, and
 * decimal turns any accepted number, string or boolean into a BigDecimal. Temporal targets go
 * through toTimestamp for anything that is not already of the right kind. Every rejection is built
 * by fail, so each failure carries the value's text and the target type name.
 */
package com.wellerix.impala.utilities.conversion;

import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.utilities.TypeNames;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Converts the value of a DataWrapper to the Java type of a JDBC getter or to another SQL type.
 * A null value gives null, or 0 / false for primitives. A value that cannot be converted raises
 * IncorrectTypeException.
 */
public final class TypeConverter
{
    private TypeConverter()
    {
    }

    /**
     * @return The java.sql.Types code of a Java value.
     */
    public static int getSqlType(Object value)
    {
        if (value instanceof String || value instanceof Character)
        {
            return Types.VARCHAR;
        }
        if (value instanceof Boolean)
        {
            return Types.BOOLEAN;
        }
        if (value instanceof Byte)
        {
            return Types.TINYINT;
        }
        if (value instanceof Short)
        {
            return Types.SMALLINT;
        }
        if (value instanceof Integer)
        {
            return Types.INTEGER;
        }
        if (value instanceof Long)
        {
            return Types.BIGINT;
        }
        if (value instanceof Float)
        {
            return Types.REAL;
        }
        if (value instanceof Double)
        {
            return Types.DOUBLE;
        }
        if (value instanceof BigDecimal || value instanceof BigInteger)
        {
            return Types.DECIMAL;
        }
        // java.sql.Date, Time and Timestamp all extend java.util.Date, so the DATE and TIME checks
        // must run before the java.util.Date check below. A Timestamp matches none of them and
        // reaches that check, giving TIMESTAMP.
        if (value instanceof Date || value instanceof LocalDate)
        {
            return Types.DATE;
        }
        if (value instanceof Time || value instanceof LocalTime)
        {
            return Types.TIME;
        }
        if (value instanceof java.util.Date || value instanceof LocalDateTime)
        {
            return Types.TIMESTAMP;
        }
        if (value instanceof byte[])
        {
            return Types.BINARY;
        }
        // Null and any class not listed above, such as a UUID, give JAVA_OBJECT.
        return Types.JAVA_OBJECT;
    }

    public static DataWrapper toType(
        DataWrapper data, Object value, int sqlType, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        // The new wrapper holds the object toObject returns for sqlType. A null source value makes
        // toObject return null, and that null is what is stored.
        DataWrapper result = new DataWrapper();
        result.setData(sqlType, toObject(data, sqlType));
        return result;
    }

    public static DataWrapper toType(DataWrapper data, TypeMetadata target, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        // The source value is read from data, and the target code is taken from the metadata.
        return toType(data, data.getObject(), target.getType(), warningListener);
    }

    /**
     * @return The value as an object of the class TypeNames.getClassName gives for the type.
     */
    public static Object toObject(DataWrapper data, int sqlType) throws IncorrectTypeException
    {
        if (data.isNull())
        {
            return null;
        }
        // Each case boxes the primitive that the per-type method returns, so the result has the
        // class TypeNames.getClassName names for the same code. For example, SMALLINT gives a
        // Short.
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return toBoolean(data, null, null);
            case Types.TINYINT:
                return toByte(data, null, null);
            case Types.SMALLINT:
                return toShort(data, null, null);
            case Types.INTEGER:
                return toInt(data, null, null);
            case Types.BIGINT:
                return toLong(data, null, null);
            case Types.REAL:
                return toFloat(data, null, null);
            case Types.FLOAT:
            case Types.DOUBLE:
                return toDouble(data, null, null);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return toBigDecimal(data, null, null);
            case Types.DATE:
                return toDate(data, null, null);
            case Types.TIME:
                return toTime(data, null, null);
            case Types.TIMESTAMP:
                return toTimestamp(data, null, null);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return toBytes(data, null, null);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return toString(data, null);
            // Any other code returns the stored object unchanged, with no conversion or check.
            default:
                return data.getObject();
        }
    }

    public static String toString(DataWrapper data, TypeMetadata metadata) throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (v instanceof byte[])
        {
            // Bytes are decoded as UTF-8, the same charset toBytes uses to encode, so text
            // survives a round trip.
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        if (v instanceof BigDecimal)
        {
            // toPlainString avoids exponent notation: a value with unscaled value 1 and scale -3
            // prints "1000", where toString would give "1E+3".
            return ((BigDecimal) v).toPlainString();
        }
        return (null == v) ? null : v.toString();
    }

    public static boolean toBoolean(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v || v instanceof Boolean)
        {
            // Boolean.TRUE.equals(null) is false, so a null value reads as false.
            return Boolean.TRUE.equals(v);
        }
        if (v instanceof String)
        {
            String s = ((String) v).trim();
            // Only the words true and false are recognised, ignoring case and surrounding blanks.
            // Any other string, such as "1" or " 0.0 ", is parsed as a number and is true when
            // nonzero, and "yes" fails with the type name BOOLEAN.
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))
            {
                return "true".equalsIgnoreCase(s);
            }
        }
        return 0 != decimal(data, Types.BOOLEAN).signum();
    }

    public static byte toByte(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        // integral checks the range before this narrowing cast, so 200 fails for TINYINT instead
        // of wrapping to -56.
        return (byte) integral(data, Byte.MIN_VALUE, Byte.MAX_VALUE, Types.TINYINT);
    }

    public static short toShort(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        return (short) integral(data, Short.MIN_VALUE, Short.MAX_VALUE, Types.SMALLINT);
    }

    public static int toInt(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        return (int) integral(data, Integer.MIN_VALUE, Integer.MAX_VALUE, Types.INTEGER);
    }

    public static long toLong(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        return integral(data, Long.MIN_VALUE, Long.MAX_VALUE, Types.BIGINT);
    }

    public static float toFloat(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        return (v instanceof Number) ? ((Number) v).floatValue() : (float) toDouble(data, metadata, warningListener);
    }

    public static double toDouble(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v)
        {
            return 0;
        }
        // Only the primitive wrappers convert here. BigDecimal, BigInteger and Boolean go through
        // decimal at the end, and a Boolean gives 1.0 or 0.0.
        if (v instanceof Number && !(v instanceof BigDecimal) && !(v instanceof BigInteger))
        {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String)
        {
            try
            {
                // Double.parseDouble also accepts "NaN", "Infinity" and hexadecimal forms, all of
                // which a BigDecimal parse would reject.
                return Double.parseDouble(((String) v).trim());
            }
            catch (NumberFormatException e)
            {
                throw fail(data, Types.DOUBLE);
            }
        }
        return decimal(data, Types.DOUBLE).doubleValue();
    }

    public static BigDecimal toBigDecimal(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        // Unlike the primitive getters, null stays null instead of becoming 0.
        return (null == data.getObject()) ? null : decimal(data, Types.DECIMAL);
    }

    public static Date toDate(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v || v instanceof Date)
        {
            return (Date) v;
        }
        if (v instanceof LocalDate)
        {
            return Date.valueOf((LocalDate) v);
        }
        // A string of at most 10 characters after trimming is parsed by Date.valueOf in
        // yyyy-[m]m-[d]d form. A longer string goes through toTimestamp, and its time part is
        // dropped.
        if (v instanceof String && 10 >= ((String) v).trim().length())
        {
            try
            {
                return Date.valueOf(((String) v).trim());
            }
            catch (IllegalArgumentException e)
            {
                throw fail(data, Types.DATE);
            }
        }
        // A Time is rejected here, because it is a java.util.Date and toTimestamp would otherwise
        // turn it into the epoch day.
        if (v instanceof Time)
        {
            throw fail(data, Types.DATE);
        }
        // Timestamps, other java.util.Date values, LocalDateTime and longer strings keep only
        // their date part. A value that toTimestamp rejects fails with the type name TIMESTAMP,
        // not DATE.
        return Date.valueOf(toTimestamp(data, metadata, warningListener).toLocalDateTime().toLocalDate());
    }

    public static Time toTime(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v || v instanceof Time)
        {
            return (Time) v;
        }
        if (v instanceof LocalTime)
        {
            return Time.valueOf((LocalTime) v);
        }
        // A string of at most 8 characters is parsed as hh:mm:ss. A longer one such as
        // "10:00:00.5" has 10 characters, so toTimestamp appends " 00:00:00", Timestamp.valueOf
        // rejects the result, and the failure names TIMESTAMP.
        if (v instanceof String && 8 >= ((String) v).trim().length())
        {
            try
            {
                return Time.valueOf(((String) v).trim());
            }
            catch (IllegalArgumentException e)
            {
                throw fail(data, Types.TIME);
            }
        }
        // A java.sql.Date is rejected, because toTimestamp would read it as midnight and return
        // 00:00:00.
        if (v instanceof Date)
        {
            throw fail(data, Types.TIME);
        }
        // Time.valueOf(LocalTime) drops the nanoseconds, so any fraction of a second is lost.
        return Time.valueOf(toTimestamp(data, metadata, warningListener).toLocalDateTime().toLocalTime());
    }

    public static Timestamp toTimestamp(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v || v instanceof Timestamp)
        {
            // Timestamp and java.sql.Date are checked before the generic java.util.Date case,
            // which they would otherwise match. A java.sql.Date becomes local midnight of its day.
            return (Timestamp) v;
        }
        if (v instanceof Date)
        {
            return Timestamp.valueOf(((Date) v).toLocalDate().atStartOfDay());
        }
        if (v instanceof java.util.Date)
        {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof LocalDateTime)
        {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate)
        {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof String)
        {
            // Replacing 'T' lets the ISO form yyyy-mm-ddThh:mm:ss parse. A date-only string of
            // exactly 10 characters gets a midnight time appended, because Timestamp.valueOf
            // requires a time.
            String s = ((String) v).trim().replace('T', ' ');
            try
            {
                return Timestamp.valueOf((10 == s.length()) ? s + " 00:00:00" : s);
            }
            catch (IllegalArgumentException e)
            {
                throw fail(data, Types.TIMESTAMP);
            }
        }
        // Numbers, booleans and other classes are rejected, and no number is read as epoch
        // milliseconds.
        throw fail(data, Types.TIMESTAMP);
    }

    public static byte[] toBytes(DataWrapper data, TypeMetadata metadata, IWarningListener warningListener)
        throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v || v instanceof byte[])
        {
            return (byte[]) v;
        }
        if (v instanceof String)
        {
            // Strings are encoded as UTF-8, which matches the decoding in toString.
            return ((String) v).getBytes(StandardCharsets.UTF_8);
        }
        throw fail(data, Types.BINARY);
    }

    /**
     * Integer wrappers are compared with [min, max] as longs. Every other value goes through
     * decimal and is compared as a BigDecimal. A null value gives 0, and a value outside the range
     * fails with the code given by the caller.
     */
    private static long integral(DataWrapper data, long min, long max, int sqlType) throws IncorrectTypeException
    {
        Object v = data.getObject();
        if (null == v)
        {
            return 0;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
        {
            long l = ((Number) v).longValue();
            if (l < min || l > max)
            {
                throw fail(data, sqlType);
            }
            return l;
        }
        BigDecimal d = decimal(data, sqlType);
        // The range check uses the untruncated value, so "127.5" fails for TINYINT even though
        // truncating it would give 127.
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
        {
            throw fail(data, sqlType);
        }
        // longValue truncates toward zero once the range check has passed, so "3.9" gives 3 and
        // "-3.9" gives -3.
        return d.longValue();
    }

    /**
     * Builds the BigDecimal form of any numeric, string or boolean value. A value it cannot parse,
     * a null, or an unlisted class all fall through to fail with the given type code.
     */
    private static BigDecimal decimal(DataWrapper data, int sqlType) throws IncorrectTypeException
    {
        Object v = data.getObject();
        try
        {
            if (v instanceof BigDecimal)
            {
                return (BigDecimal) v;
            }
            if (v instanceof BigInteger)
            {
                return new BigDecimal((BigInteger) v);
            }
            if (v instanceof Boolean)
            {
                return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            // Doubles and floats are parsed from their decimal text, so 0.1 gives exactly 0.1
            // instead of its binary expansion. NaN and Infinity throw NumberFormatException and
            // are reported as a conversion failure.
            if (v instanceof Double || v instanceof Float || v instanceof String)
            {
                return new BigDecimal(v.toString().trim());
            }
            // Any other Number subclass, such as an AtomicLong, is reduced to a long, and any
            // fraction is dropped.
            if (v instanceof Number)
            {
                return BigDecimal.valueOf(((Number) v).longValue());
            }
        }
        catch (NumberFormatException e)
        {
            // Not a number; reported below.
        }
        throw fail(data, sqlType);
    }

    private static IncorrectTypeException fail(DataWrapper data, int sqlType)
    {
        // The exception is returned, not thrown, so each caller writes throw fail(...) and the
        // compiler sees that path end. The message parameters are the value's text and the JDBC
        // type name, for example "abc" and "INTEGER".
        return new IncorrectTypeException(
            DefaultMessageSource.JDBC_COMPONENT_ID,
            "CONVERSION_FAILED",
            String.valueOf(data.getObject()),
            TypeNames.getTypeName(sqlType));
    }
}
