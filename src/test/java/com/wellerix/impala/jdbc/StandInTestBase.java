package com.wellerix.impala.jdbc;

import com.wellerix.impala.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;

/**
 * Tests against a stand-in Impala server started in-process on a free port; what a test opens
 * through {@link #open} is closed after it, last first.
 */
abstract class StandInTestBase
{
    private final Deque<AutoCloseable> m_open = new ArrayDeque<AutoCloseable>();

    private StandInServer m_server;

    private ZooKeeper m_zooKeeper;

    <T extends AutoCloseable> T open(T in_closeable)
    {
        // push() adds to the front and closeAll() pops from there, so the newest is closed first,
        // e.g. the ZooKeeper client before its server.
        m_open.push(in_closeable);
        return in_closeable;
    }

    @AfterEach
    void closeAll() throws Exception
    {
        while (!m_open.isEmpty())
        {
            m_open.pop().close();
        }
    }

    /** A new server with the given flags (besides a free port). */
    StandInServer start(String... in_flags) throws Exception
    {
        // Port 0 lets the server choose a free port, which getPort() then reports.
        List<String> args = new ArrayList<String>(Arrays.asList("--port", "0"));
        args.addAll(Arrays.asList(in_flags));
        return open(new StandInServer(args.toArray(new String[0])).start());
    }

    /** The test's server without authentication, started on first use. */
    StandInServer server() throws Exception
    {
        // JUnit makes a new instance per test method by default, so each test gets its own server.
        if (null == m_server)
        {
            m_server = start();
        }
        return m_server;
    }

    /** A URL for the server: in_tail is ";Property=Value..." (database default) or "/db;...". */
    static String url(StandInServer in_server, String in_tail)
    {
        return "jdbc:impala://127.0.0.1:" + in_server.getPort() + (in_tail.startsWith("/") ? "" : "/default") + in_tail;
    }

    String url(String in_tail) throws Exception
    {
        return url(server(), in_tail);
    }

    Connection connect(String in_tail) throws Exception
    {
        return open(DriverManager.getConnection(url(in_tail)));
    }

    /**
     * Starts a ZooKeeper server with its data in in_dir and makes the znode /impala in it; returns
     * the URL that discovers the servers registered there.
     */
    String startZooKeeper(File in_dir) throws Exception
    {
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        // One directory holds both snapshots and the log; the tick is 2000 ms.
        factory.startup(new ZooKeeperServer(in_dir, in_dir, 2000));
        open(factory::shutdown);
        // Opened after the factory, so it is closed before the server shuts down. The session
        // timeout is 10000 ms, and events are ignored.
        m_zooKeeper = open(new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 10000, e -> { }));
        // The namespace node must exist before register() can create children under it.
        m_zooKeeper.create("/impala", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        return "jdbc:impala://127.0.0.1:" + factory.getLocalPort()
            + "/default;ServiceDiscoveryMode=1;ZooKeeperNameSpace=impala";
    }

    /** Registers the server at in_address ("host:port") as /impala/in_name. */
    void register(String in_name, String in_address) throws Exception
    {
        // The node's data is the "host:port" text as UTF-8.
        m_zooKeeper.create("/impala/" + in_name, in_address.getBytes(StandardCharsets.UTF_8),
            ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /** A loopback port that nothing listens on. */
    static int freePort() throws IOException
    {
        // The port is released when the socket closes, so the caller can bind it later.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return s.getLocalPort();
        }
    }

    /** Connects to in_url, runs "select 1" and closes again; returns the 1. */
    static long selectOne(String in_url) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(in_url); Statement s = c.createStatement())
        {
            return single(s.executeQuery("select 1"));
        }
    }

    /** The first column of the only row, as a long; closes the result. */
    static long single(ResultSet in_rs) throws SQLException
    {
        try (ResultSet rs = in_rs)
        {
            // Exactly one row is required; zero rows or a second row fails the test.
            if (!rs.next())
            {
                throw new AssertionError("no row");
            }
            long value = rs.getLong(1);
            if (rs.next())
            {
                throw new AssertionError("more than one row");
            }
            return value;
        }
    }

    /** One column of every row, as text; closes the result. */
    static List<String> column(ResultSet in_rs, String in_label) throws SQLException
    {
        List<String> values = new ArrayList<String>();
        try (ResultSet rs = in_rs)
        {
            while (rs.next())
            {
                values.add(rs.getString(in_label));
            }
        }
        return values;
    }
}
