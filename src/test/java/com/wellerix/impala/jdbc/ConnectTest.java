/*
 * Opens and closes connections over the binary transport for AuthMech 0, 2 and 3, checks that
 * isValid reflects whether the server is up, and checks the SQL states and messages for bad
 * credentials, unreachable hosts and malformed URLs.
 */
package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.stubs.StandInServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Connect and close over the binary transport. */
class ConnectTest extends StandInTestBase
{
    @Test
    void connectsAndClosesWithEachAuthMech() throws Exception
    {
        // AuthMech=0 uses the shared server with no credentials. AuthMech=2 needs a server that
        // knows user u. AuthMech=3 also needs the password p.
        String[] urls = {
            url(server(), ";AuthMech=0"),
            url(start("--user", "u"), ";AuthMech=2;UID=u"),
            url(start("--user", "u", "--password", "p"), ";AuthMech=3;UID=u;PWD=p")};
        for (String url : urls)
        {
            Connection c = DriverManager.getConnection(url);
            try (Statement s = c.createStatement())
            {
                assertEquals(1, single(s.executeQuery("select 1")), url);
            }
            c.close();
            // After close, the connection reports closed, and creating a statement must throw
            // instead of reconnecting.
            assertTrue(c.isClosed(), url);
            assertThrows(SQLException.class, c::createStatement, url);
        }
    }

    @Test
    void isValidAsksTheServer() throws Exception
    {
        // A server created directly on port 0, so the system picks the port, because this test
        // closes the server itself before the second isValid.
        StandInServer server = new StandInServer(new String[] {"--port", "0"}).start();
        Connection c = DriverManager.getConnection(url(server, ""));
        assertTrue(c.isValid(2));
        server.close();
        // With the server gone, isValid must return false within its 2-second limit instead of
        // throwing.
        assertFalse(c.isValid(2));
    }

    @Test
    void badUrlsAndCredentialsGiveClearErrors() throws Exception
    {
        StandInServer sasl = start("--user", "u", "--password", "p");
        SQLException e = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url(sasl, ";AuthMech=3;UID=u;PWD=wrong")));
        // SQL state 28000 is the authorization failure class for a wrong password.
        assertEquals("28000", e.getSQLState());
        assertTrue(e.getMessage().contains("Authentication failed"), e.getMessage());

        // Nothing listens on a free port, so the failure must carry a state of class 08, a
        // connection exception.
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:impala://127.0.0.1:" + freePort()));
        assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());

        // A non-numeric port in the host part, an undefined AuthMech and a non-numeric Port
        // property are each rejected with an SQLException.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:impala://127.0.0.1:port/default"));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url(";AuthMech=9")));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url(";Port=x")));
    }
}
