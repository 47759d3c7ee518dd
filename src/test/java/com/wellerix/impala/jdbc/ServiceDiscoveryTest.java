package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: ZooKeeper service discovery against a real ZooKeeper server started in-process. */
class ServiceDiscoveryTest extends StandInTestBase
{
    @Test
    void skipsStaleServersAndReportsWhenNoneIsLive(@TempDir File in_dir) throws Exception
    {
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        factory.startup(new ZooKeeperServer(in_dir, in_dir, 2000));
        open(factory::shutdown);
        String url = "jdbc:impala://127.0.0.1:" + factory.getLocalPort()
            + "/default;ServiceDiscoveryMode=1;ZooKeeperNameSpace=impala";
        String stale = "127.0.0.1:" + freePort();
        ZooKeeper zk = open(new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 10000, e -> { }));
        zk.create("/impala", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/impala/server-0", stale.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.PERSISTENT);

        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertTrue(e.getMessage().contains("no server could be reached"), e.getMessage());

        zk.create("/impala/server-1", ("127.0.0.1:" + server().getPort()).getBytes(StandardCharsets.UTF_8),
            ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        Connection c = open(DriverManager.getConnection(url));
        assertEquals(1, single(c.createStatement().executeQuery("select 1")));
        SQLWarning w = c.getWarnings();
        assertNotNull(w);
        assertTrue(w.getMessage().contains(stale), w.getMessage());

        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";ZooKeeperTestingEnabled=1"));
        assertTrue(e.getMessage().contains("on port " + server().getPort()), e.getMessage());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("Mode=1", "Mode=2")));
    }
}
