/*
 * Runs the driver's browser sign-in, with AuthMech=4 for SAML and AuthMech=5 for OAuth, against an
 * HTTP-mode StandInServer started with --sso. The tests count the sign-ins the server sees and
 * inspect the Authorization headers it logged. The OAuth tests point java.io.tmpdir at a per-test
 * directory, so the driver's token cache file can be read and checked there.
 */
package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Browser SAML SSO and OAuth over HTTP against the stand-in sign-in services; the
 * stand-in browser ($BROWSER, set for the tests) follows what the driver opens.
 */
@Timeout(60)
class BrowserSignInTest extends StandInTestBase
{
    @Test
    void samlSignsInAgainAfter401AndTimesOutWithoutAnswer() throws Exception
    {
        StandInServer server = start("--http", "--sso");
        String url = url(server, ";TransportMode=http;AuthMech=4");
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
        {
            // The first query signs in once. revokeSignIns invalidates that sign-in, so the second
            // query on the same statement only succeeds if the driver signs in again by itself,
            // which gives 2 sign-ins in all.
            assertEquals(1, single(s.executeQuery("select 1")));
            server.revokeSignIns();
            assertEquals(2, single(s.executeQuery("select 2")));
        }
        assertEquals(2, server.getSignIn().m_signIns.get());

        // With the sign-in held and SSOWebServerTimeout=1, the connection attempt must end with
        // the driver's timeout message instead of waiting for the 60-second test limit.
        server.getSignIn().m_hold = true;
        SQLException e = assertThrows(SQLException.class, () -> selectOne(url + ";SSOWebServerTimeout=1"));
        assertTrue(e.getMessage().contains("No sign-in response from the browser in time"), e.getMessage());
    }

    @Test
    void oauthTokenIsCachedEncryptedForTheNextConnection(@TempDir Path dir) throws Exception
    {
        StandInServer server = start("--http", "--sso");
        String url = oauthUrl(server, ";UID=alice;PWD=cache secret;OAuthClientId=driver", dir);
        assertEquals(1, selectOne(url));
        // first is the index of the second connection's first request. Its bearer token equals the
        // one the very first request carried, and the sign-in count stays 1, so the cached token
        // was reused.
        int first = server.getHttpRequests().size();
        assertEquals(1, selectOne(url));
        assertEquals(1, server.getSignIn().m_signIns.get());
        String bearer = server.getHttpRequests().get(first).getFirst("Authorization");
        assertEquals(server.getHttpRequests().get(0).getFirst("Authorization"), bearer);
        // The directory must hold exactly one cache file, with lines of the form "user hexvalue".
        // The raw token text after "Bearer " must not appear in it.
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        String cache = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(cache.startsWith("alice "), cache);
        assertFalse(cache.contains(bearer.substring("Bearer ".length())), cache);

        // A second user's token under the same key: the two encrypted values must not differ by
        // what the two tokens differ by, as they would with one nonce for both.
        assertEquals(1, selectOne(url.replace("alice", "bob")));
        // The distinct tokens in request order: index 0 is alice's and index 1 is bob's.
        List<String> requests = server.getHttpRequests().stream().map(h -> h.getFirst("Authorization"))
            .map(a -> a.substring("Bearer ".length())).distinct().collect(Collectors.toList());
        Map<String, String> values = Files.readAllLines(files[0].toPath()).stream()
            .collect(Collectors.toMap(l -> l.split(" ")[0], l -> l.split(" ")[1]));
        boolean sameDifference = true;
        for (int i = 0; i < Math.min(requests.get(0).length(), requests.get(1).length()); ++i)
        {
            // For each shared index, the XOR of the two cache bytes is compared with the XOR of
            // the two token characters. This assumes that byte i of the hex value lines up with
            // character i of the token.
            sameDifference &= (octet(values.get("alice"), i) ^ octet(values.get("bob"), i))
                == (requests.get(0).charAt(i) ^ requests.get(1).charAt(i));
        }
        assertFalse(sameDifference, values.toString());
    }

    private static int octet(String in_hex, int in_index)
    {
        // Reads byte in_index of a hex string from characters 2i and 2i+1, so "0aff" at index 1
        // gives 255.
        return Integer.parseInt(in_hex.substring(2 * in_index, 2 * in_index + 2), 16);
    }

    @Test
    void oauthEntryThatThisPasswordCannotReadIsReplacedBySigningIn(@TempDir Path dir) throws Exception
    {
        StandInServer server = start("--http", "--sso");
        // PWD is left empty so that each call appends its own password. pw1 signs in and caches.
        // pw2 cannot read that entry, so it signs in and replaces it. The second pw2 call reads
        // the new entry, which gives 2 sign-ins.
        String url = oauthUrl(server, ";UID=carol;OAuthClientId=c;PWD=", dir);
        assertEquals(1, selectOne(url + "pw1"));
        assertEquals(1, selectOne(url + "pw2"));
        assertEquals(1, selectOne(url + "pw2"));
        assertEquals(2, server.getSignIn().m_signIns.get());
    }

    @Test
    void oauthTokenThatTheServerCallsExpiredIsReplacedBySigningIn(@TempDir Path dir) throws Exception
    {
        StandInServer server = start("--http", "--sso");
        String url = oauthUrl(server, ";UID=carol;PWD=pw1;OAuthClientId=c", dir);
        assertEquals(1, selectOne(url));
        // After revocation the server rejects the cached token, so the next connection signs in
        // and caches again, and the third reuses that token.
        server.revokeSignIns();
        assertEquals(1, selectOne(url));
        assertEquals(1, selectOne(url));
        assertEquals(2, server.getSignIn().m_signIns.get());
    }

    /**
     * A URL for OAuth against the sign-in services of in_server, with in_tail; the token cache is
     * kept in in_dir until the test ends.
     */
    private String oauthUrl(StandInServer in_server, String in_tail, Path in_dir)
    {
        // The cache is written under java.io.tmpdir, so the property is pointed at in_dir, and the
        // callback given to open restores the previous value. The property is global to the JVM
        // while it is changed.
        String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", in_dir.toString());
        open(() -> System.setProperty("java.io.tmpdir", tmp));
        // The authorize and token endpoints are served by the same server, on its port, under
        // /oauth/.
        String idp = "http://127.0.0.1:" + in_server.getPort() + "/oauth/";
        return url(in_server, ";TransportMode=http;AuthMech=5;OAuthAuthorizationURL=" + idp + "authorize"
            + ";OAuthTokenURL=" + idp + "token" + in_tail);
    }
}
