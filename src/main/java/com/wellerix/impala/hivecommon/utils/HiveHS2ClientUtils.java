package com.wellerix.impala.hivecommon.utils;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.HiveOperationContext;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TPrimitiveTypeEntry;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifierValue;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TBase;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.math.BigInteger;
import java.sql.Types;
import java.util.List;

/**
 * Helpers for the HiveServer2 client.
 */
public final class HiveHS2ClientUtils
{
    private HiveHS2ClientUtils()
    {
    }

    /**
     * Logs the operation handle of the context, if there is one.
     */
    public static void logOperationHandle(HiveOperationContext context, ILogger log)
    {
        // A null context and a context without a handle are both skipped without logging.
        TOperationHandle handle = (null == context) ? null : context.getOperationHandle();
        if (null != handle)
        {
            // The GUID bytes are read as an unsigned number and shown in hex, so leading zero
            // bytes do not appear.
            LogUtilities.logDebug(
                "Operation: " + new BigInteger(1, handle.getOperationId().getGuid()).toString(16), log);
        }
    }

    /**
     * @return The number of rows in the row set, 0 for none.
     */
    public static int getNumRows(TRowSet rowSet, ILogger log)
    {
        // A null row set, a row set with no column list and one with no columns all count as 0
        // rows.
        if (null == rowSet || null == rowSet.getColumns() || rowSet.getColumns().isEmpty())
        {
            return 0;
        }
        // The first column is enough, since a columnar row set holds one value per row in each
        // column.
        List<?> values = (List<?>) getColumnField(rowSet.getColumns().get(0), 1);
        return (null == values) ? 0 : values.size();
    }

    /**
     * @param fieldId 1 for the list of values, 2 for the null bitmap.
     * @return The field of the value struct (TBoolColumn ... TBinaryColumn) of a column.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Object getColumnField(TColumn column, int fieldId)
    {
        // The column is a union. Its value is a typed column struct where field 1 is the value
        // list and field 2 is the null bitmap.
        TBase values = (TBase) column.getFieldValue();
        return values.getFieldValue(values.fieldForId(fieldId));
    }

    /**
     * Whether the server's hasMoreRows flag is used to tell the end of a result; Impala sets it
     * reliably, and may send an empty block before the end.
     */
    public static boolean correctHasMoreRowsResult(HiveJDBCSettings settings, ILogger log)
    {
        return true;
    }

    /**
     * @return The java.sql.Types code of a result column.
     */
    public static short getSqlType(TColumnDesc column)
    {
        // The first type entry is the column's top-level type.
        TTypeEntry entry = column.getTypeDesc().getTypes().get(0);
        if (!entry.isSetPrimitiveEntry())
        {
            return Types.VARCHAR;
        }
        switch (entry.getPrimitiveEntry().getType())
        {
            case BOOLEAN_TYPE:
                return Types.BOOLEAN;
            case TINYINT_TYPE:
                return Types.TINYINT;
            case SMALLINT_TYPE:
                return Types.SMALLINT;
            case INT_TYPE:
                return Types.INTEGER;
            case BIGINT_TYPE:
                return Types.BIGINT;
            case FLOAT_TYPE:
                // JDBC REAL is single precision, which matches FLOAT.
                return Types.REAL;
            case DOUBLE_TYPE:
                return Types.DOUBLE;
            case DECIMAL_TYPE:
                return Types.DECIMAL;
            case TIMESTAMP_TYPE:
            case TIMESTAMPLOCALTZ_TYPE:
                return Types.TIMESTAMP;
            case DATE_TYPE:
                return Types.DATE;
            case BINARY_TYPE:
                return Types.BINARY;
            case CHAR_TYPE:
                return Types.CHAR;
            case NULL_TYPE:
                return Types.NULL;
            // String and varchar types, intervals and any other type fall back to VARCHAR.
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * @param name "precision", "scale" or "characterMaximumLength".
     * @return The type qualifier of a result column, -1 if it has none.
     */
    public static int getTypeQualifier(TColumnDesc column, String name)
    {
        TTypeEntry entry = column.getTypeDesc().getTypes().get(0);
        TPrimitiveTypeEntry primitive = entry.isSetPrimitiveEntry() ? entry.getPrimitiveEntry() : null;
        // The result is -1 if there is no primitive entry or no qualifiers, if the name is absent,
        // or if the value is not an i32.
        TTypeQualifierValue value = (null == primitive || !primitive.isSetTypeQualifiers())
            ? null : primitive.getTypeQualifiers().getQualifiers().get(name);
        return (null == value || !value.isSetI32Value()) ? -1 : value.getI32Value();
    }
}
