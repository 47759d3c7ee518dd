/*
 * Checks the driver's data source and its pooled connections. It covers plain and credentialed
 * connections, the logical handles a PooledConnection hands out over one physical session, and the
 * close and error events sent to registered listeners.
 */
package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.stubs.StandInServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

/** The data source com.wellerix.impala.jdbc.DataSource and its pooled connections. */
class DataSourceTest extends StandInTestBase
{
    /** A new data source for the given URL. */
    private static com.wellerix.impala.jdbc.DataSource dataSource(String in_url)
    {
        // Fully qualified because javax.sql.DataSource is imported under the same simple name.
        com.wellerix.impala.jdbc.DataSource ds = new com.wellerix.impala.jdbc.DataSource();
        ds.setURL(in_url);
        return ds;
    }

    /** Records the events of the pooled connection; an error event carries its exception. */
    private static List<ConnectionEvent> listen(PooledConnection in_pc)
    {
        // Both kinds of event go into one list, in arrival order, so callers count closes and
        // errors together.
        final List<ConnectionEvent> events = new ArrayList<ConnectionEvent>();
        in_pc.addConnectionEventListener(new ConnectionEventListener()
        {
            @Override
            public void connectionClosed(ConnectionEvent in_event)
            {
                events.add(in_event);
            }

            @Override
            public void connectionErrorOccurred(ConnectionEvent in_event)
            {
                events.add(in_event);
            }
        });
        return events;
    }

    @Test
    void connectsWithAUrlAndWithUserAndPassword() throws Exception
    {
        DataSource plain = dataSource(url(""));
        // The credentials come from the data source's setters, not from the URL, which only
        // carries AuthMech=3.
        com.wellerix.impala.jdbc.DataSource signed = dataSource(url(start("--user", "u", "--password", "p"), ";AuthMech=3"));
        signed.setUser("u");
        signed.setPassword("p");
        for (DataSource ds : new DataSource[] {plain, signed})
        {
            try (Connection c = ds.getConnection(); Statement s = c.createStatement())
            {
                assertEquals(1, single(s.executeQuery("select 1")));
            }
        }
    }

    @Test
    void pooledConnectionHandsOutHandlesOnOnePhysicalConnection() throws Exception
    {
        // The driver's data source also implements ConnectionPoolDataSource. open(pc::close)
        // closes the physical connection when the test ends.
        PooledConnection pc = ((ConnectionPoolDataSource) dataSource(url(""))).getPooledConnection();
        open(pc::close);
        List<ConnectionEvent> closed = listen(pc);

        Connection handle = pc.getConnection();
        handle.setAutoCommit(false);
        assertFalse(handle.getAutoCommit());
        try (Statement s = handle.createStatement())
        {
            s.execute("create local temporary table tmp (x int)");
            s.executeUpdate("insert into tmp values (5)");
        }
        handle.close();
        // Closing the handle sends exactly one close event, and its source is the
        // PooledConnection, not the handle. The handle stays closed and unusable.
        assertEquals(1, closed.size());
        assertSame(pc, closed.get(0).getSource());
        assertTrue(handle.isClosed());
        assertThrows(SQLException.class, handle::createStatement);

        // A session's temporary table: seen only through the same physical connection.
        try (Statement s = pc.getConnection().createStatement())
        {
            // A new handle from the same PooledConnection still sees the temporary table, so
            // closing the handle left the physical session open.
            assertEquals(5, single(s.executeQuery("select x from tmp")));
        }
    }

    @Test
    void closingThroughAStatementOrAgainClosesOnlyTheHandleOnce() throws Exception
    {
        PooledConnection pc = ((ConnectionPoolDataSource) dataSource(url(""))).getPooledConnection();
        open(pc::close);
        List<ConnectionEvent> events = listen(pc);
        Connection first = pc.getConnection();
        Connection handle = pc.getConnection();
        // Asking for a second handle closes the first one.
        assertTrue(first.isClosed());
        // Metadata and statements return the handle, not the physical connection, so closing
        // through a statement closes the handle.
        assertSame(handle, handle.getMetaData().getConnection());
        handle.createStatement().getConnection().close();
        handle.close();
        // Only one event arrives: the implicit close of first sends none, the close through the
        // statement sends one, and the repeated close of the handle sends none.
        assertEquals(1, events.size());
        // After all that, the PooledConnection still hands out a working handle.
        assertEquals(1, single(pc.getConnection().createStatement().executeQuery("select 1")));
    }

    @Test
    void aLostServerIsReportedAsAConnectionError() throws Exception
    {
        StandInServer server = start();
        PooledConnection pc = ((ConnectionPoolDataSource) dataSource(url(server, ""))).getPooledConnection();
        List<ConnectionEvent> events = listen(pc);
        Statement s = pc.getConnection().createStatement();
        server.close();
        SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select 1"));
        assertEquals(1, events.size());
        // The error event carries the same exception object that was thrown to the caller.
        assertSame(e, events.get(0).getSQLException());
    }
}
