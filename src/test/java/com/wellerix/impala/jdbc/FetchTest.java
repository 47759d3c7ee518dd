package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.HS2Buffer;
import com.wellerix.impala.hivecommon.api.HS2Client;
import com.wellerix.impala.hivecommon.api.HS2ClientWrapper;
import com.wellerix.impala.hivecommon.api.HS2MultiSocketFetchClient;
import com.wellerix.impala.hivecommon.api.HiveExecutionContext;
import com.wellerix.impala.hivecommon.api.HiveMultiSocketFetchClientContext;
import com.wellerix.impala.hivecommon.api.HiveMultiSocketFetchContext;
import com.wellerix.impala.hivecommon.api.HiveMultiSocketFetchHandler;
import com.wellerix.impala.hivecommon.api.HiveServer2BaseBuffer;
import com.wellerix.impala.hivecommon.api.IHiveClient;
import com.wellerix.impala.hivecommon.api.MaterializedHS2Buffer;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.impala.hivecommon.jdbc42.Hive42ForwardMaterializedResultSet;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TI64Column;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRow;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TMemoryBuffer;
import com.wellerix.impala.stubs.StandInServer;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Multi-socket (parallel) fetch, materialized result sets, the heartbeat; and the rules by
 * which fetch handlers order the row sets of an operation and report its errors.
 */
@Timeout(60)
class FetchTest extends StandInTestBase
{
    /**
     * For each x from 1 to 1000, a row holds x, x as a string, and T0 plus x seconds.
     */
    private static final String QUERY = "select x, cast(x as varchar) as v,"
        + " dateadd(second, x, timestamp '2024-01-01 00:00:00') as t from system_range(1, 1000)";

    /**
     * T0 is read in the JVM's default time zone, the same way getTimestamp returns values, so row
     * i must equal T0 + 1000 * i milliseconds.
     */
    private static final long T0 = Timestamp.valueOf("2024-01-01 00:00:00").getTime();

    @Test
    void multiSocketFetchReturnsEveryRowInOrder() throws Exception
    {
        // At 7 rows per block, the 1000 rows arrive as 143 blocks: 142 full blocks of 7 make 994
        // rows, and a last block holds 6. Three handlers, each operation capped at 5 row sets,
        // must still return them in order.
        Connection c = connect(
            ";MaxNumMultiSocketFetchHandlers=3;MaxNumMultiSocketFetchRowsetPerOperation=5;RowsFetchedPerBlock=7");
        // With these settings the connection's client is the multi-socket fetch client.
        assertInstanceOf(HS2MultiSocketFetchClient.class, client(c));
        try (Statement s = c.createStatement())
        {
            assertRowsInOrder(s.executeQuery(QUERY));
            // A second query on the same statement must come back just as complete and ordered as
            // the first.
            assertRowsInOrder(s.executeQuery(QUERY));
        }
    }

    @Test
    void materializedResultSetReturnsEveryRowInOrder() throws Exception
    {
        Connection c = connect(";UseMaterializedResultSet=1;RowsFetchedPerBlock=7");
        // Under UseMaterializedResultSet=1, the client's buffer factory hands out materialized
        // buffers.
        assertInstanceOf(MaterializedHS2Buffer.class,
            ((HS2Client) client(c)).makeHS2Buffer(new HiveExecutionContext(null)));
        try (Statement s = c.createStatement())
        {
            ResultSet rs = s.executeQuery(QUERY);
            assertInstanceOf(Hive42ForwardMaterializedResultSet.class, rs);
            assertRowsInOrder(rs);
        }
    }

    @Test
    void heartbeatReachesTheServerWhileAResultIsReadSlowly() throws Exception
    {
        String query = "select x from system_range(1, 3)";
        // One row per block means each of the three rows needs its own fetch.
        try (Statement s = connect(";HeartBeatInterval=50;RowsFetchedPerBlock=1").createStatement();
            ResultSet rs = s.executeQuery(query))
        {
            // GetStatus calls are counted per query text. The baseline is taken before reading so
            // that only calls made during the slow read count.
            int polled = server().getStatusCalls(query);
            while (rs.next())
            {
                Thread.sleep(200);
            }
            // Three reads with 200 ms pauses take about 600 ms, and at least three more status
            // polls must reach the server in that time. The message shows the baseline.
            assertTrue(server().getStatusCalls(query) >= polled + 3, polled + " polls");
        }
    }

    @Test
    void multiSocketFetchFailsWhenTheServerGoesAway() throws Exception
    {
        // This test starts a server of its own, so closing it mid-read does not disturb the other
        // tests' server.
        StandInServer server = start();
        Connection c =
            DriverManager.getConnection(url(server, ";MaxNumMultiSocketFetchHandlers=2;RowsFetchedPerBlock=5"));
        ResultSet rs = c.createStatement().executeQuery(QUERY);
        // The first row is read before the server closes. Reading on must end in an SQLException
        // rather than a quiet end of rows.
        assertTrue(rs.next());
        server.close();
        assertThrows(SQLException.class, () -> {
            while (rs.next())
            {
            }
        });
    }

    @Test
    void handlerCachesRowSetsInOffsetOrderUntilTheLastOne() throws Exception
    {
        // Five tasks get three answers: rows 5 to 9, then rows 0 to 4, then an empty final block
        // at offset 10. The row sets must be cached by offset as 0 then 5, and the block at 10
        // kept as the last one. The remaining tasks are dropped.
        HiveMultiSocketFetchContext op = fetch(5, block(5, 5, true), block(0, 5, true), block(10, 0, false));
        List<Long> offsets = new ArrayList<Long>();
        for (HiveServer2BaseBuffer b : op.m_orderedRowset)
        {
            offsets.add(b.getHiveServer2Buffer().getResults().getStartRowOffset());
        }
        assertEquals(Arrays.asList(0L, 5L), offsets);
        assertEquals(10, op.m_lastRowset.getHiveServer2Buffer().getResults().getStartRowOffset());
        // Three permits, matching the three row sets received.
        assertEquals(3, op.m_fetchedRowsetSemaphore.availablePermits());
    }

    @Test
    void handlerStopsAnOperationAtAServerErrorOrOverlappingRowSets() throws Exception
    {
        TFetchResultsResp failure =
            new TFetchResultsResp(new TStatus(TStatusCode.ERROR_STATUS).setErrorMessage("boom"));
        // The first answer succeeds and the second fails. Only the first row set is cached, the
        // failed buffer keeps the server's message, and the third task gets no answer.
        HiveMultiSocketFetchContext op = fetch(3, block(0, 5, true), failure);
        assertEquals(1, op.m_orderedRowset.size());
        assertEquals("boom", op.m_hs2BufferWithError.getHiveServer2Buffer().getStatus().getErrorMessage());

        // Rows 0 to 4 and rows 3 to 7 share rows 3 and 4, so the handler must record an exception
        // that mentions "intersects".
        op = fetch(3, block(0, 5, true), block(3, 5, true));
        assertTrue(op.m_fetchException.getMessage().contains("intersects"));
    }

    @Test
    void idleHandlerWaitsWithoutSpinningAndTakesATaskSignalledAtItsEnd() throws Exception
    {
        // A semaphore timeout of 0 waits without limit, and the handler stays until interrupted.
        final AtomicInteger waits = new AtomicInteger();
        HiveMultiSocketFetchClientContext client = new HiveMultiSocketFetchClientContext();
        // The subclass counts every timed wait the handler makes on the idle semaphore.
        client.m_idleHandlerSemaphore = new Semaphore(0)
        {
            @Override
            public boolean tryAcquire(long in_timeout, TimeUnit in_unit) throws InterruptedException
            {
                waits.incrementAndGet();
                return super.tryAcquire(in_timeout, in_unit);
            }
        };
        Thread idle = start(handler(settings(1, 0), client));
        Thread.sleep(200);
        assertTrue(idle.isAlive());
        // After 200 ms there must be exactly one wait. A handler polling in a loop would have
        // raised the count.
        assertEquals(1, waits.get());
        // The interrupt must end the wait, and the bounded join then confirms the thread has
        // finished.
        idle.interrupt();
        idle.join(5000);
        assertFalse(idle.isAlive());

        // A task signalled while the last idle wait runs is still taken.
        HiveJDBCSettings settings = settings(1, 500);
        client = new HiveMultiSocketFetchClientContext();
        HiveExecutionContext op = new HiveExecutionContext(settings);
        Thread late = start(handler(settings, client, block(0, 5, false)));
        // The pause gives the handler time to enter its idle wait before the task is queued.
        Thread.sleep(50);
        synchronized (client)
        {
            // The task and the pending count are both set before the semaphore release below, so
            // the woken handler finds work that is ready.
            client.m_fetchTasks.add(op);
            op.m_multiSocketFetchCtx.m_numPendingFetchRequests = 1;
        }
        client.m_idleHandlerSemaphore.release();
        late.join(5000);
        // A non-null last row set shows that the late task was fetched rather than dropped.
        assertNotNull(op.m_multiSocketFetchCtx.m_lastRowset);
    }

    private static Thread start(Runnable in_run)
    {
        Thread thread = new Thread(in_run);
        // Daemon threads cannot keep the JVM alive if a handler hangs.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static IHiveClient<?> client(Connection in_connection)
    {
        // Reaches through the JDBC connection to the driver's internal connection in order to get
        // its client.
        return ((HiveJDBCCommonConnection) ((SConnection) in_connection).getDSIConnection()).getClient();
    }

    private static void assertRowsInOrder(ResultSet in_rs) throws SQLException
    {
        // The passed result set is closed when the check ends. Two calls to next after row 1000
        // must both return false.
        try (ResultSet rs = in_rs)
        {
            for (long i = 1; i <= 1000; i++)
            {
                assertTrue(rs.next(), "row " + i);
                // getObject must return a Long equal to i, so column x has to be read as a 64-bit
                // integer.
                assertEquals(i, rs.getObject(1));
                assertEquals(String.valueOf(i), rs.getString(2));
                assertEquals(new Timestamp(T0 + 1000 * i), rs.getTimestamp(3));
            }
            assertFalse(rs.next());
            assertFalse(rs.next());
        }
    }

    private static HiveJDBCSettings settings(long in_idleTimeout, long in_waitTimeout)
    {
        HiveJDBCSettings settings = new HiveJDBCSettings();
        // These two settings control how long a handler stays idle before it stops and how long
        // each semaphore wait lasts.
        settings.m_multiSocketFetchHandlerIdleTimeout = in_idleTimeout;
        settings.m_multiSocketFetchIdleHandlerSemaphoreTimeout = in_waitTimeout;
        return settings;
    }

    /** A handler whose server gives the answers in order. */
    private static HiveMultiSocketFetchHandler handler(
        final HiveJDBCSettings in_settings,
        HiveMultiSocketFetchClientContext in_client,
        TFetchResultsResp... in_answers)
        throws Exception
    {
        // Answers are handed out in order. A FetchResults call after the last answer throws
        // NoSuchElementException.
        final Iterator<TFetchResultsResp> answers = Arrays.asList(in_answers).iterator();
        // The in-memory transport only fills the constructor; FetchResults, the one method
        // overridden here, never touches it.
        HS2ClientWrapper server = new HS2ClientWrapper(new TBinaryProtocol(new TMemoryBuffer(0)), null, in_settings)
        {
            @Override
            public TFetchResultsResp FetchResults(TFetchResultsReq in_req)
            {
                return answers.next();
            }
        };
        // The buffer factory ignores its argument and builds a new plain HS2Buffer for each fetch.
        return new HiveMultiSocketFetchHandler(
            in_settings, in_client, server, c -> new HS2Buffer(null, in_settings), null);
    }

    /**
     * Runs one handler over in_tasks queued fetches of an operation until it is idle long enough to
     * stop; every task is then done or dropped. Returns the operation's fetch context.
     */
    private static HiveMultiSocketFetchContext fetch(int in_tasks, TFetchResultsResp... in_answers) throws Exception
    {
        // Idle timeout 50 and wait 10 let the handler stop soon after the work runs out, so run()
        // returns.
        HiveJDBCSettings settings = settings(50, 10);
        HiveMultiSocketFetchClientContext client = new HiveMultiSocketFetchClientContext();
        HiveExecutionContext op = new HiveExecutionContext(settings);
        for (int i = 0; i < in_tasks; i++)
        {
            client.m_fetchTasks.add(op);
        }
        // The pending count must match the queued tasks, and after the run both must be back to
        // zero.
        op.m_multiSocketFetchCtx.m_numPendingFetchRequests = in_tasks;
        // The handler runs on the calling thread, so its results can be checked as soon as run
        // returns.
        handler(settings, client, in_answers).run();
        assertTrue(client.m_fetchTasks.isEmpty());
        assertEquals(0, op.m_multiSocketFetchCtx.m_numPendingFetchRequests);
        return op.m_multiSocketFetchCtx;
    }

    /** A block of in_rows rows (values in_start...) that starts at row in_start. */
    private static TFetchResultsResp block(long in_start, int in_rows, boolean in_hasMoreRows)
    {
        // For example, block(5, 5, true) holds the values 5 to 9.
        List<Long> values = new ArrayList<Long>();
        for (long i = in_start; i < in_start + in_rows; i++)
        {
            values.add(i);
        }
        // The start row offset is what the handler orders row sets by. Rows are sent as columns,
        // so the row list stays empty.
        TRowSet rows = new TRowSet(in_start, new ArrayList<TRow>());
        // The empty bitmap marks no values as null.
        rows.addToColumns(TColumn.i64Val(new TI64Column(values, ByteBuffer.allocate(0))));
        return new TFetchResultsResp(new TStatus(TStatusCode.SUCCESS_STATUS)).setHasMoreRows(in_hasMoreRows)
            .setResults(rows);
    }
}
