package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 8: cancel from another thread, query timeout; the statement works again afterwards. */
@Timeout(60)
class CancelTest extends StandInTestBase
{
    /** Runs for minutes unless stopped. */
    private static final String LONG_QUERY =
        "select sum(a.x * b.x) from system_range(1, 100000) a, system_range(1, 100000) b";

    @Test
    void cancelsARunningQueryFromAnotherThread() throws Exception
    {
        Statement s = connect("").createStatement();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        open(executor::shutdownNow);
        Future<?> running = executor.submit(() -> s.executeQuery(LONG_QUERY));
        Thread.sleep(1000);
        s.cancel();
        ExecutionException e = assertThrows(ExecutionException.class, running::get);
        assertInstanceOf(SQLException.class, e.getCause());
        assertEquals(1, single(s.executeQuery("select 1")));
    }

    @Test
    void queryTimeoutEndsALongQuery() throws Exception
    {
        Statement s = connect("").createStatement();
        s.setQueryTimeout(1);
        assertThrows(SQLException.class, () -> s.executeQuery(LONG_QUERY));
        s.setQueryTimeout(0);
        assertEquals(1, single(s.executeQuery("select 1")));
    }
}
