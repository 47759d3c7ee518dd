package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.impala.stubs.StandInServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP transport through a SOCKS proxy (Dante) and an HTTP proxy (tinyproxy, which
 * forwards http and tunnels https with CONNECT), each started on a free loopback port with a config in a temp dir.
 */
@Timeout(60)
class ProxyTest extends StandInTestBase
{
    @TempDir
    Path m_dir;

    @Test
    void connectsThroughSocksAndHttpProxies() throws Exception
    {
        StandInServer plain = start("--http");
        Path socksLog = m_dir.resolve("socks.log");
        // Dante config, filled in by proxy(): %1$d is the port and %2$s the log. "log: connect"
        // makes Dante log each connection, and the check below looks for the server in the
        // "host.port" form of that log.
        int socks = proxy(socksLog, "logoutput: %2$s\ninternal: 127.0.0.1 port = %1$d\nexternal: 127.0.0.1\n"
            + "socksmethod: none\nclientmethod: none\nclient pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
            + "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 log: connect }\n", "/usr/sbin/danted", "-f");
        assertEquals(1, selectOne(url(plain, ";TransportMode=http;SocksProxyHost=127.0.0.1;SocksProxyPort=" + socks)));
        assertTrue(read(socksLog).contains(" 127.0.0.1." + plain.getPort()), read(socksLog));

        Path httpLog = m_dir.resolve("http.log");
        // "-d" keeps tinyproxy in the foreground, so the started process stays the proxy and
        // destroy() stops it.
        int http = proxy(httpLog, "Port %1$d\nListen 127.0.0.1\nAllow 127.0.0.1\nLogFile \"%2$s\"\nLogLevel Connect\n",
            "/usr/bin/tinyproxy", "-d", "-c");
        // tinyproxy closes the client connection after each answer: every call must still get through.
        try (Connection c = DriverManager.getConnection(
                url(plain, ";TransportMode=http;ProxyHost=127.0.0.1;ProxyPort=" + http));
            Statement s = c.createStatement())
        {
            s.execute("create table p (i int)");
            s.execute("insert into p values (1), (2)");
            assertEquals(Arrays.asList("1", "2"), column(s.executeQuery("select i from p order by i"), "i"));
        }
        // Plain http goes through the proxy as a request with the full target URL, so the log
        // names the server's address and port.
        assertTrue(read(httpLog).contains("POST http://127.0.0.1:" + plain.getPort()), read(httpLog));

        Path keys = SslTest.keyStore(m_dir, "server", "CN=localhost", "-ext", "SAN=ip:127.0.0.1");
        StandInServer ssl = start("--http", "--ssl", "--keystore", keys.toString(), "--keystore-password", SslTest.PASSWORD);
        assertEquals(1, selectOne(url(ssl,
            ";TransportMode=http;SSL=1;AllowSelfSigned=1;ProxyHost=127.0.0.1;ProxyPort=" + http)));
        // https is tunnelled with CONNECT, so the proxy only sees host:port.
        assertTrue(read(httpLog).contains("CONNECT 127.0.0.1:" + ssl.getPort()), read(httpLog));
    }

    /**
     * Starts a proxy: the command, then its config file made from in_config (%1$d the port, %2$s
     * the log); it is stopped after the test.
     *
     * @return The proxy's port, once it accepts connections.
     */
    private int proxy(Path in_log, String in_config, String... in_command) throws Exception
    {
        int port = freePort();
        Path config = Files.write(m_dir.resolve(port + ".conf"),
            String.format(in_config, port, in_log).getBytes(StandardCharsets.UTF_8));
        // The config path goes last, after the "-f" or "-c" that the caller passed.
        String[] command = Arrays.copyOf(in_command, in_command.length + 1);
        command[in_command.length] = config.toString();
        Path out = m_dir.resolve(port + ".out");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Registered before the wait below, so the process is stopped even when the wait fails.
        open(() -> {
            p.destroy();
            p.waitFor();
        });
        // Polls every 100 ms for about 10 s, and fails at once with the proxy's output if the
        // proxy exits.
        for (int i = 0; ; i++)
        {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                return port;
            }
            catch (IOException e)
            {
                assertTrue(p.isAlive() && i < 100, read(out));
                Thread.sleep(100);
            }
        }
    }

    private static String read(Path in_file) throws IOException
    {
        // A log the proxy has not written yet reads as "", so the assertion messages still work.
        return Files.exists(in_file) ? new String(Files.readAllBytes(in_file), StandardCharsets.UTF_8) : "";
    }
}
