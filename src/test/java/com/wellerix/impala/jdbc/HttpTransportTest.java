package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.wellerix.impala.stubs.StandInServer;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The HTTP transport: path, auth cookie, custom headers, retries and the testing settings. */
@Timeout(60)
class HttpTransportTest extends StandInTestBase
{
    /**
     * User-name and password login (AuthMech=3) with credentials that match the server's.
     */
    private static final String HTTP = ";TransportMode=http;httpPath=/impala;AuthMech=3;UID=u;PWD=p";

    private StandInServer http() throws Exception
    {
        return start("--http", "--http-path", "impala", "--user", "u", "--password", "p");
    }

    @Test
    void sendsTheAuthCookieBackAndTheCustomHeaders() throws Exception
    {
        StandInServer server = http();
        assertEquals(1, selectOne(url(server, HTTP + ";http.header.X-Trace=t1;UserAgentEntry=agent/1.0")));
        List<Headers> requests = server.getHttpRequests();
        // One query takes more than three requests. The first carries no cookie, and every later
        // one must send back an impala.auth cookie.
        assertTrue(3 < requests.size());
        assertNull(requests.get(0).getFirst("Cookie"));
        for (Headers headers : requests)
        {
            assertEquals("t1", headers.getFirst("X-Trace"));
            assertEquals("agent/1.0", headers.getFirst("User-Agent"));
            // Every request, the first included, must carry the X-Trace value given by the
            // http.header.X-Trace property and the agent from UserAgentEntry.
            assertTrue(headers == requests.get(0) || headers.getFirst("Cookie").startsWith("impala.auth="));
        }
    }

    @Test
    void retriesAfter429And503AsTheRetrySettingsSay() throws Exception
    {
        StandInServer server = http();
        long start = System.nanoTime();
        assertEquals(1, selectOne(url(server, HTTP + ";HttpErrorEmulation=ExecuteStatement:429:2:1")));
        // The emulated 429 answers must be retried, so the query succeeds but takes at least 2 s
        // (2,000,000,000 ns).
        assertTrue(2000000000L <= System.nanoTime() - start);

        SQLException e = assertThrows(SQLException.class,
            () -> selectOne(url(server, HTTP + ";HttpErrorEmulation=OpenSession:503:1:1;ServiceUnavailableRetry=0")));
        // With ServiceUnavailableRetry=0, a 503 fails at once and the message names the disabled
        // setting.
        assertTrue(e.getMessage().contains("ServiceUnavailableRetry is disabled"), e.getMessage());
        e = assertThrows(SQLException.class, () -> selectOne(
            url(server, HTTP + ";HttpErrorEmulation=OpenSession:503:9:1;ServiceUnavailableRetryTimeout=2")));
        // When 503 answers outlast ServiceUnavailableRetryTimeout, the error reports the 503 code.
        assertTrue(e.getMessage().contains("HTTP Response code: 503"), e.getMessage());
        e = assertThrows(SQLException.class, () -> selectOne(url(server, HTTP.replace("PWD=p", "PWD=x"))));
        // A wrong password surfaces as HTTP 401.
        assertTrue(e.getMessage().contains("HTTP Response code: 401"), e.getMessage());
    }

    @Test
    void zeroRowTestingBlocksAreSkipped() throws Exception
    {
        // Emulated zero-row blocks must be passed over, and the query still returns 1.
        assertEquals(1, selectOne(url(http(), HTTP + ";EnableZeroRowsTesting=1;EmulateZeroRowBlocks=3")));
    }
}
