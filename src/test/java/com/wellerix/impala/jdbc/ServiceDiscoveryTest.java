package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ZooKeeper service discovery against a real ZooKeeper server started in-process. */
class ServiceDiscoveryTest extends StandInTestBase
{
    @Test
    void skipsStaleServersAndReportsWhenNoneIsLive(@TempDir File in_dir) throws Exception
    {
        String url = startZooKeeper(in_dir);
        // freePort gives a loopback port nothing listens on, so this registered address cannot be
        // reached.
        String stale = "127.0.0.1:" + freePort();
        register("server-0", stale);

        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertTrue(e.getMessage().contains("no server could be reached"), e.getMessage());

        register("server-1", "127.0.0.1:" + server().getPort());
        Connection c = open(DriverManager.getConnection(url));
        assertEquals(1, single(c.createStatement().executeQuery("select 1")));
        SQLWarning w = c.getWarnings();
        assertNotNull(w);
        assertTrue(w.getMessage().contains(stale), w.getMessage());

        // With ZooKeeperTestingEnabled=1 the connection must fail with a message naming the live
        // server's port. Changing the discovery mode from 1 to 2 must fail too.
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";ZooKeeperTestingEnabled=1"));
        assertTrue(e.getMessage().contains("on port " + server().getPort()), e.getMessage());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("Mode=1", "Mode=2")));
    }
}
