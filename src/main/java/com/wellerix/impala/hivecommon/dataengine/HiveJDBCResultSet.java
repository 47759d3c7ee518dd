/*
 * Exposes the rows of one server operation as a forward-only DSI result set. openCursor must run
 * first: it gets the result metadata through the client, sets the operation's fetch size from the
 * statement and builds the column list in the shared operation context. moveToNextRow then walks
 * the current block and asks the client for the next one when the block is used up, and the
 * getData methods read the parsed current row. close closes the server operation once and releases
 * the current block.
 */
package com.wellerix.impala.hivecommon.dataengine;

import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.Nullable;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.HiveOperationContext;
import com.wellerix.impala.hivecommon.api.HiveServer2BaseBuffer;
import com.wellerix.impala.hivecommon.api.IHiveClient;
import com.wellerix.impala.hivecommon.api.MaterializedHS2Buffer;
import com.wellerix.impala.hivecommon.api.RowsetBuffer;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;
import com.wellerix.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The DSI result set of a server operation: reads the rows block by block from the client's
 * buffers, forward only.
 */
public class HiveJDBCResultSet implements IResultSet
{
    private HiveOperationContext m_context;

    private IHiveClient m_client;

    private HiveJDBCStatement m_statement;

    private ILogger m_logger;

    /**
     * The holder the client fills on each fetch; its buffer is null before the first fetch and
     * after close.
     */
    private RowsetBuffer<HiveServer2BaseBuffer> m_rowset = new RowsetBuffer<HiveServer2BaseBuffer>();

    /**
     * The current row within the buffer, -1 before the first row.
     */
    private int m_rowInBuffer = -1;

    /**
     * Set by openCursor and cleared by close; while false, moveToNextRow returns false and close
     * does not close the server operation.
     */
    private boolean m_hasOpenCursor = false;

    public HiveJDBCResultSet(
        HiveOperationContext context,
        IHiveClient client,
        HiveJDBCStatement statement,
        HiveJDBCCommonConnection connection,
        ILogger logger,
        boolean isRowCountQuery,
        boolean queryTranslationFailed)
    {
        LogUtilities.logFunctionEntrance(logger, context, isRowCountQuery, queryTranslationFailed);
        m_context = context;
        m_client = client;
        m_statement = statement;
        m_logger = logger;
    }

    /**
     * Gets the result set metadata of the operation and readies the fetch.
     */
    public void openCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_client.getResultSetMetadata(m_context);
        // Read at open time, so a fetch size changed on the statement later does not affect this
        // operation.
        m_context.m_fetchSize = m_statement.getProperty(IStatement.PROP_FETCH_SIZE).getInt();
        m_context.m_selectColumns = new ArrayList<ColumnMetadata>();
        for (int i = 0; i < m_context.m_rsMdColumns.size(); ++i)
        {
            TColumnDesc desc = m_context.m_rsMdColumns.get(i);
            // Only the first type entry is used to name the column.
            TTypeEntry entry = desc.getTypeDesc().getTypes().get(0);
            String typeName = entry.isSetPrimitiveEntry()
                ? entry.getPrimitiveEntry().getType().name() : entry.getSetField().name();
            TypeMetadata type = new TypeMetadata(m_context.m_columnTypes[i]);
            // The text after the last underscore is dropped, so "DECIMAL_TYPE" becomes "DECIMAL".
            type.setTypeName(typeName.substring(0, typeName.lastIndexOf('_')));
            int precision = HiveHS2ClientUtils.getTypeQualifier(desc, "precision");
            int scale = HiveHS2ClientUtils.getTypeQualifier(desc, "scale");
            int length = HiveHS2ClientUtils.getTypeQualifier(desc, "characterMaximumLength");
            // A negative qualifier is treated as absent; precision takes the larger of precision
            // and length, so DECIMAL(10,2) gives 10 and VARCHAR(255) gives 255.
            if (0 <= precision || 0 <= length)
            {
                type.setPrecision(Math.max(precision, length));
            }
            if (0 <= scale)
            {
                type.setScale((short) scale);
            }
            ColumnMetadata column = new ColumnMetadata(type);
            column.setName(desc.getColumnName());
            // Every column is reported nullable, whatever the server's schema says.
            column.setNullable(Nullable.NULLABLE);
            if (0 <= length)
            {
                column.setColumnLength(length);
            }
            m_context.m_selectColumns.add(column);
        }
        m_hasOpenCursor = true;
    }

    public HiveJDBCSettings getSettings()
    {
        return m_context.m_settings;
    }

    /**
     * Adds a character column after the server's columns, empty in every row.
     */
    public void addEmptyColumn(String name)
    {
        ColumnMetadata column = new ColumnMetadata(new TypeMetadata(Types.VARCHAR));
        column.setName(name);
        // The column goes only into the column list, not into the column types, so getData's bound
        // check makes it read as an empty string in every row.
        m_context.m_selectColumns.add(column);
    }

    public boolean hasOpenCursor()
    {
        return m_hasOpenCursor;
    }

    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return m_context.m_selectColumns;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        if (!m_hasOpenCursor)
        {
            return false;
        }
        // A block is fetched when there is none yet, or when isGetNextBuffer is true for the next
        // index; otherwise the row index just advances.
        if (null == m_rowset.m_buffer || m_rowset.m_buffer.isGetNextBuffer(m_rowInBuffer + 1))
        {
            if (!m_client.fetchRows(m_rowset, m_context))
            {
                // A false fetch ends the rows; the row index is left as it was.
                return false;
            }
            m_rowInBuffer = 0;
        }
        else
        {
            ++m_rowInBuffer;
        }
        // The row is parsed here so the getData methods can read its columns.
        m_rowset.m_buffer.parseRow(m_rowInBuffer);
        return true;
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper out) throws ErrorException
    {
        // Columns past the server's types, such as one added by addEmptyColumn, give an empty
        // VARCHAR and false.
        if (column >= m_context.m_columnTypes.length)
        {
            out.setData(Types.VARCHAR, "");
            return false;
        }
        return m_rowset.m_buffer.getData(
            column,
            offset,
            maxSize,
            out,
            m_rowInBuffer,
            m_context.m_columnTypes[column],
            m_context.m_operation,
            m_context.m_settings);
    }

    public DataWrapper getDataWrapper(int column) throws ErrorException
    {
        return m_rowset.m_buffer.getDataWrapper(column);
    }

    public Object getObject(int column) throws ErrorException
    {
        HiveServer2BaseBuffer buffer = m_rowset.m_buffer;
        // A materialized buffer gives the object directly; other buffers go through their data
        // wrapper.
        return (buffer instanceof MaterializedHS2Buffer)
            ? ((MaterializedHS2Buffer) buffer).getObject(column) : buffer.getDataWrapper(column).getObject();
    }

    /**
     * Closes the server operation and frees the current block.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_hasOpenCursor)
        {
            // Cleared before closing, so a second close does not close the operation again, even
            // when this attempt fails; the failure is logged, not thrown.
            m_hasOpenCursor = false;
            try
            {
                m_client.closeOperation(m_context);
            }
            catch (ErrorException e)
            {
                LogUtilities.logError(e, m_logger);
            }
        }
        if (null != m_rowset.m_buffer)
        {
            m_rowset.m_buffer.close();
            // Clearing the buffer makes a second close skip it.
            m_rowset.m_buffer = null;
        }
    }
}
