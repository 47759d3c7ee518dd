/*
 * Cancels long cross-join queries from a second thread through a Statement, a PreparedStatement
 * and a CallableStatement, and lets a query timeout end one. Each time it checks that the same
 * statement still runs a short query afterwards.
 */
package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Cancel from another thread (statement, prepared and callable statement), query timeout;
 * the statement works again afterwards.
 */
@Timeout(60)
class CancelTest extends StandInTestBase
{
    /** Runs for minutes unless stopped. */
    private static final String LONG_QUERY =
        "select sum(a.x * b.x) from system_range(1, 100000) a, system_range(1, 100000) b";

    /** The same with the size of the ranges as parameter. */
    private static final String RANGE_QUERY = "select sum(a.x * b.x) from system_range(1, ?) a, system_range(1, ?) b";

    @Test
    void cancelsARunningQueryOfEachKindOfStatementFromAnotherThread() throws Exception
    {
        Connection c = connect("");
        Statement s = c.createStatement();
        cancel(s, () -> s.executeQuery(LONG_QUERY));
        assertEquals(1, single(s.executeQuery("select 1")));
        for (PreparedStatement p : Arrays.asList(c.prepareStatement(RANGE_QUERY), c.prepareCall(RANGE_QUERY)))
        {
            p.setLong(1, 100000);
            p.setLong(2, 100000);
            cancel(p, p::executeQuery);
            // With both ranges of size 1, the sum is 1 * 1, so the rerun returns 1 at once.
            p.setLong(1, 1);
            p.setLong(2, 1);
            assertEquals(1, single(p.executeQuery()), p.getClass().getName());
        }
    }

    /** Runs in_run in another thread and cancels in_statement a second later: the run ends with HY008. */
    private void cancel(Statement in_statement, Callable<?> in_run) throws Exception
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // shutdownNow is registered through open, so the worker thread is interrupted at cleanup
        // even when an assertion fails first.
        open(executor::shutdownNow);
        Future<?> running = executor.submit(in_run);
        // The pause gives the query time to reach the server, so cancel hits an execution that is
        // running.
        Thread.sleep(1000);
        in_statement.cancel();
        // The query's SQLException arrives wrapped in an ExecutionException. The 20-second wait
        // bounds the test: if cancel is ignored, get throws TimeoutException instead, and
        // assertThrows fails.
        ExecutionException e = assertThrows(ExecutionException.class, () -> running.get(20, TimeUnit.SECONDS),
            in_statement.getClass().getName());
        assertInstanceOf(SQLException.class, e.getCause());
        assertEquals("HY008", ((SQLException) e.getCause()).getSQLState(), e.getCause().getMessage());
    }

    @Test
    void queryTimeoutEndsALongQuery() throws Exception
    {
        Statement s = connect("").createStatement();
        // A timeout of 1 second ends the long query, and 0, meaning no limit, is set again before
        // the check query.
        s.setQueryTimeout(1);
        assertThrows(SQLException.class, () -> s.executeQuery(LONG_QUERY));
        s.setQueryTimeout(0);
        assertEquals(1, single(s.executeQuery("select 1")));
    }
}
