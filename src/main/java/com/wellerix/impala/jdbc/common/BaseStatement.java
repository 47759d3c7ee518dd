package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.impala.dsi.core.interfaces.IDriver;
import com.wellerix.impala.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.WarningListener;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * What the statements share: the batch results and how they become update counts.
 */
public abstract class BaseStatement
{
    /**
     * A batch of SQL strings (Statement.addBatch) or of parameter sets (PreparedStatement.addBatch).
     */
    public enum BaseBatchType
    {
        MULTI_STATEMENT,
        MULTI_PARAM_SET
    }

    protected ILogger m_logger;

    protected IWarningListener m_warningListener;

    /**
     * The number of entries of the last batch executed.
     */
    protected int m_batchCount;

    /**
     * The DSI results of the last batch executed.
     */
    protected List<ExecutionResult> m_batchResults = new ArrayList<ExecutionResult>();

    protected Iterator<ExecutionResult> getResultsIterator()
    {
        return m_batchResults.iterator();
    }

    /**
     * Turns the results of a batch into update counts, after the counts already known. A batch of
     * parameter sets that gives one count for all its sets reports SUCCESS_NO_INFO for each set.
     *
     * @throws BatchUpdateException If a command of the batch returned a result set.
     */
    protected long[] processLargeBatchResults(
        Iterator<ExecutionResult> in_results,
        List<?> in_priorCounts,
        BaseBatchType in_batchType) throws SQLException
    {
        List<Long> counts = new ArrayList<Long>();
        // Counts known before these results come first, in order.
        for (Object count : in_priorCounts)
        {
            counts.add(((Number) count).longValue());
        }
        boolean hasResultSet = false;
        while (in_results.hasNext())
        {
            Object result = in_results.next().getResult();
            if (result instanceof IResultSet)
            {
                ((IResultSet) result).close();
                hasResultSet = true;
                counts.add((long) Statement.EXECUTE_FAILED);
            }
            else
            {
                long count = ((DSISimpleRowCountResult) result).getRowCount();
                // A negative row count means the count is unknown, so it becomes SUCCESS_NO_INFO
                // (-2).
                counts.add((0 > count) ? Statement.SUCCESS_NO_INFO : count);
            }
        }
        // A parameter-set batch whose counts do not match the number of sets reports
        // SUCCESS_NO_INFO for each set. For example, 3 sets run as one command with one count of 3
        // give {-2, -2, -2}.
        if (BaseBatchType.MULTI_PARAM_SET == in_batchType && !hasResultSet && counts.size() != m_batchCount)
        {
            counts = Collections.nCopies(m_batchCount, (long) Statement.SUCCESS_NO_INFO);
        }
        long[] updateCounts = new long[counts.size()];
        for (int i = 0; i < updateCounts.length; ++i)
        {
            updateCounts[i] = counts.get(i);
        }
        // The exception carries every count, including EXECUTE_FAILED (-3) for each result set.
        if (hasResultSet)
        {
            throw batchError(
                ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.RESULT_SET_RETURNED, m_warningListener, ExceptionType.DEFAULT),
                updateCounts);
        }
        return updateCounts;
    }

    /**
     * @return The error of a failed batch, with the counts of the commands done before it.
     */
    protected BatchUpdateException batchError(Exception in_error, long[] in_updateCounts)
    {
        SQLException e = ExceptionConverter.getInstance().toSQLException(in_error, m_warningListener, m_logger);
        // An existing BatchUpdateException is returned as is, with its own counts, and
        // in_updateCounts is not used.
        return (e instanceof BatchUpdateException) ? (BatchUpdateException) e
            : new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), in_updateCounts, e);
    }

    /**
     * @return A warning listener of a JDBC object, with the driver's messages and locale.
     */
    static WarningListener createWarningListener()
    {
        IDriver driver = DSIDriverSingleton.getInstance();
        // Before any DSI driver exists, the default messages are used with no locale.
        return (null == driver)
            ? new WarningListener(DefaultMessageSource.getDefault(), null)
            : new WarningListener(driver.getMessageSource(), driver.getLocale());
    }

    /**
     * java.sql.Wrapper.unwrap for the JDBC objects of the driver.
     */
    static <T> T unwrap(Object in_object, Class<T> in_iface, IWarningListener in_warningListener) throws SQLException
    {
        // The object is cast only if it already implements the interface. There is no delegation
        // to a wrapped object.
        if (in_iface.isInstance(in_object))
        {
            return in_iface.cast(in_object);
        }
        throw ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_ARGUMENT, in_warningListener, ExceptionType.DEFAULT, in_iface.getName());
    }
}
