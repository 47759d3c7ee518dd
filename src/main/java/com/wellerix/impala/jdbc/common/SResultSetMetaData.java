/*
 * Answers JDBC questions about result-set columns from a list of DSI column descriptions,
 * addressed by 1-based column index. Every per-column method first goes through getColumn, which
 * logs the call and rejects an index outside 1..column count with an SQLException, so even methods
 * that return a fixed answer fail on a bad index. Type-dependent answers come from each column's
 * TypeMetadata. Nullability and display size go through the static helpers toJDBCNullable and
 * getDisplaySize, which other classes in the package can also call.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.Nullable;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.TypeNames;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The description of the columns of a result set, read from the DSI column metadata.
 */
public class SResultSetMetaData implements ResultSetMetaData
{
    /**
     * Receives the function-entrance log entries written by getColumnCount and getColumn.
     */
    protected ILogger m_logger;

    /**
     * Passed to the exception converter when getColumn rejects an index, and to SStatement.unwrap.
     */
    protected IWarningListener m_warningListener;

    /**
     * Kept as given rather than copied, so its size is the column count and position i-1 holds
     * column i.
     */
    private List<ColumnMetadata> m_columns;

    public SResultSetMetaData(List<ColumnMetadata> in_columns, ILogger in_logger, IWarningListener in_warningListener)
    {
        m_columns = in_columns;
        m_logger = in_logger;
        m_warningListener = in_warningListener;
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        // Called only to validate the index; the answer is false for every column.
        getColumn(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        getColumn(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        return toJDBCNullable(getColumn(column).getNullable());
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().isSigned();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        ColumnMetadata col = getColumn(column);
        // Column length affects only the binary and default branches of getDisplaySize; the other
        // types use fixed widths or precision.
        return getDisplaySize(col.getTypeMetadata(), col.getColumnLength());
    }

    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        return getColumn(column).getLabel();
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return getColumn(column).getName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        // Schema, table and catalog names are reported as empty strings once the index passes the
        // check.
        getColumn(column);
        return "";
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getPrecision();
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        getColumn(column);
        return "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        getColumn(column);
        return "";
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getTypeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        getColumn(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        // The Java class name is derived from the SQL type code alone, so precision and scale do
        // not influence it.
        return TypeNames.getClassName(getColumn(column).getTypeMetadata().getType());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Delegates to the shared SStatement helper and passes it this object's warning listener.
        return SStatement.unwrap(this, iface, m_warningListener);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True for any class or interface this object is an instance of, including
        // ResultSetMetaData and this class's supertypes.
        return iface.isInstance(this);
    }

    /**
     * @return The ResultSetMetaData/ParameterMetaData nullability code of a DSI Nullable.
     */
    static int toJDBCNullable(Nullable in_nullable)
    {
        // Compares by identity, so NO_NULLS gives columnNoNulls, NULLABLE gives columnNullable,
        // and any other value, including null, gives columnNullableUnknown.
        return (Nullable.NO_NULLS == in_nullable) ? columnNoNulls
            : (Nullable.NULLABLE == in_nullable) ? columnNullable : columnNullableUnknown;
    }

    /**
     * @return The number of characters the longest value of the type takes as text.
     */
    static int getDisplaySize(TypeMetadata in_type, long in_columnLength)
    {
        // Fixed widths match the longest text form, for example BOOLEAN 5 for "false", TINYINT 4
        // for "-128", INTEGER 11 for "-2147483648", DATE 10 for yyyy-mm-dd and TIMESTAMP 29 with
        // nine fraction digits.
        switch (in_type.getType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return 5;
            case Types.TINYINT:
                return 4;
            case Types.SMALLINT:
                return 6;
            case Types.INTEGER:
                return 11;
            case Types.BIGINT:
                return 20;
            case Types.REAL:
                return 14;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 24;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Precision plus room for a sign and a decimal point: precision 10 gives 12.
                return in_type.getPrecision() + 2;
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 29;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // Two characters per byte, computed in long and capped to fit an int: a length of
                // 1,500,000,000 doubles to 3,000,000,000 and is clamped to 2147483647.
                return (int) Math.min(Integer.MAX_VALUE, in_columnLength * 2);
            default:
                // Any other type, character types included, uses the column length itself, clamped
                // the same way.
                return (int) Math.min(Integer.MAX_VALUE, in_columnLength);
        }
    }

    private ColumnMetadata getColumn(int column) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, column);
        // Columns are 1-based: with three columns, indexes 1 to 3 pass, and 0 or 4 is rejected.
        if (1 > column || column > m_columns.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_COLUMN_INDEX,
                m_warningListener,
                ExceptionType.DEFAULT,
                String.valueOf(column));
        }
        // Shifts the 1-based JDBC index to the 0-based list position.
        return m_columns.get(column - 1);
    }
}
