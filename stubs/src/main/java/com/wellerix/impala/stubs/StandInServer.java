// A stand-in for the Impala server, not Impala: it speaks the HiveServer2 protocol (TCLIService) on
// the loopback address, over a socket or HTTP, plain or SSL, and hands the SQL to an in-memory H2
// database (StandInService).
package com.wellerix.impala.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TException;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.server.ServerContext;
import com.wellerix.impala.jdbc42.internal.apache.thrift.server.TServerEventHandler;
import com.wellerix.impala.jdbc42.internal.apache.thrift.server.TThreadPoolServer;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TMemoryInputTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSaslServerTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TServerSocket;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransport;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Start with {@code java -jar impala-stand-in-server-<version>-all.jar --port 21050}, or in-process
 * with {@code new StandInServer("--port", "0").start()}, {@link #getPort()} and {@link #close()}.
 * Flags: {@code --port N} (0 picks a free port; default 21050); {@code --sasl} for SASL PLAIN with
 * any user and password; {@code --user U} and {@code --password P} for SASL PLAIN accepting only
 * them. Without these flags the transport is binary without SASL. {@code --http} serves Thrift over
 * HTTP POST on {@code --http-path P} (default cliservice) instead, with Basic auth when a SASL flag is
 * given and an auth cookie set on the first authenticated response. {@code --ssl --keystore F
 * --keystore-password P} puts either transport under SSL with the key in the key store F; with
 * {@code --truststore F --truststore-password P} clients must show a certificate that F trusts.
 * {@code --kerberos --principal impala/host@REALM --keytab F} takes SASL GSSAPI (Kerberos) on the
 * binary transport, as the principal with its key in F (krb5.conf from {@code java.security.krb5.conf}).
 * {@code --sso} (with {@code --http}) takes the Bearer tokens of the stand-in sign-in services
 * ({@link StandInSignIn}) and sends unauthenticated SAML SSO requests to its login page.
 */
public final class StandInServer implements AutoCloseable
{
    private static final List<String> s_flags = Arrays.asList(
        "port", "sasl", "user", "password", "http", "http-path", "ssl", "keystore", "keystore-password",
        "truststore", "truststore-password", "sso",
        "kerberos", "principal", "keytab");

    private static final String COOKIE = "impala.auth";

    private static final SecureRandom s_random = new SecureRandom();

    private static final AtomicInteger s_servers = new AtomicInteger();

    /** A client connection, with the sessions opened over it. */
    private static final class Client implements ServerContext
    {
        final TTransport m_transport;

        final Set<ByteBuffer> m_sessions = Collections.newSetFromMap(new ConcurrentHashMap<ByteBuffer, Boolean>());

        Client(TTransport in_transport)
        {
            m_transport = in_transport;
        }

        @Override
        public <T> T unwrap(Class<T> in_class)
        {
            return in_class.cast(this);
        }

        @Override
        public boolean isWrapperFor(Class<?> in_class)
        {
            return in_class.isInstance(this);
        }
    }

    private final Map<String, String> m_options = new HashMap<String, String>();

    private final Set<Client> m_clients = Collections.newSetFromMap(new ConcurrentHashMap<Client, Boolean>());

    private StandInService m_service;

    private TServerSocket m_socket;

    private TThreadPoolServer m_server;

    private HttpServer m_http;

    private TCLIService.Processor<StandInService> m_processor;

    private StandInSignIn m_signIn;

    private final Set<String> m_cookies = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final List<Headers> m_httpRequests = new CopyOnWriteArrayList<Headers>();

    private Thread m_thread;

    private int m_port;

    public StandInServer(String... in_args)
    {
        for (int i = 0; i < in_args.length; i++)
        {
            String name = in_args[i].startsWith("--") ? in_args[i].substring(2) : null;
            if (!s_flags.contains(name))
            {
                throw new IllegalArgumentException("Unknown argument: " + in_args[i]);
            }
            boolean hasValue = i + 1 < in_args.length && !in_args[i + 1].startsWith("--");
            m_options.put(name, hasValue ? in_args[++i] : "true");
        }
    }

    public static void main(String[] in_args) throws Exception
    {
        StandInServer server = new StandInServer(in_args).start();
        System.out.println("Stand-in Impala server listening on "
            + InetAddress.getLoopbackAddress().getHostAddress() + " port " + server.getPort());
        Thread.currentThread().join();
    }

    static ExecutorService daemonPool(final String in_name)
    {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, in_name);
            t.setDaemon(true);
            return t;
        });
    }

    public StandInServer start() throws Exception
    {
        int n = s_servers.incrementAndGet();
        m_service = new StandInService(1 == n ? "impala" : "impala" + n);
        // With --http the default port is still 21050, while Impala serves HiveServer2 over HTTP
        // on 28000 by default.
        int port = Integer.parseInt(m_options.containsKey("port") ? m_options.get("port") : "21050");
        // Only the loopback address is bound, while Impala listens on all interfaces by default.
        InetAddress host = InetAddress.getLoopbackAddress();
        SSLContext ssl = m_options.containsKey("ssl") ? sslContext() : null;
        m_processor = new TCLIService.Processor<StandInService>(m_service);
        if (m_options.containsKey("http"))
        {
            InetSocketAddress address = new InetSocketAddress(host, port);
            m_http = null == ssl ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
            if (null != ssl)
            {
                ((HttpsServer) m_http).setHttpsConfigurator(new HttpsConfigurator(ssl)
                {
                    @Override
                    public void configure(HttpsParameters in_params)
                    {
                        SSLParameters params = getSSLContext().getDefaultSSLParameters();
                        params.setNeedClientAuth(m_options.containsKey("truststore"));
                        in_params.setSSLParameters(params);
                    }
                });
            }
            m_http.createContext("/" + (m_options.containsKey("http-path") ? m_options.get("http-path") : "cliservice"),
                this::serveHttp);
            m_signIn = m_options.containsKey("sso") ? new StandInSignIn(m_http) : null;
            m_http.setExecutor(daemonPool("stand-in-http"));
            m_http.start();
            m_port = m_http.getAddress().getPort();
            return this;
        }
        m_socket = null == ssl ? new TServerSocket(new InetSocketAddress(host, port))
            : new TServerSocket(ssl.getServerSocketFactory().createServerSocket(port, 50, host));
        if (null != ssl)
        {
            ((SSLServerSocket) m_socket.getServerSocket()).setNeedClientAuth(m_options.containsKey("truststore"));
        }
        m_port = m_socket.getServerSocket().getLocalPort();
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(m_socket)
            .processor(m_processor)
            .executorService(daemonPool("stand-in-connection"));
        if (m_options.containsKey("kerberos"))
        {
            args.transportFactory(new KerberosTransportFactory(m_options.get("principal"), m_options.get("keytab")));
        }
        else if (isSasl())
        {
            PlainSaslServer.register();
            Map<String, String> props = new HashMap<String, String>();
            if (m_options.containsKey("user"))
            {
                props.put(PlainSaslServer.USER, m_options.get("user"));
            }
            if (m_options.containsKey("password"))
            {
                props.put(PlainSaslServer.PASSWORD, m_options.get("password"));
            }
            TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
            sasl.addServerDefinition("PLAIN", "impala", "localhost", props, null);
            args.transportFactory(sasl);
        }
        m_server = new TThreadPoolServer(args);
        m_server.setServerEventHandler(new TServerEventHandler()
        {
            @Override
            public void preServe()
            {
            }

            @Override
            public ServerContext createContext(TProtocol in_input, TProtocol in_output)
            {
                Client c = new Client(in_input.getTransport());
                m_clients.add(c);
                return c;
            }

            @Override
            public void deleteContext(ServerContext in_context, TProtocol in_input, TProtocol in_output)
            {
                m_clients.remove(in_context);
                m_service.closeSessions(((Client) in_context).m_sessions);
            }

            @Override
            public void processContext(ServerContext in_context, TTransport in_input, TTransport in_output)
            {
                StandInService.s_connectionSessions.set(((Client) in_context).m_sessions);
            }
        });
        m_thread = new Thread(m_server::serve, "stand-in-server");
        m_thread.setDaemon(true);
        m_thread.start();
        return this;
    }

    private boolean isSasl()
    {
        return m_options.containsKey("sasl") || m_options.containsKey("user") || m_options.containsKey("password");
    }

    private SSLContext sslContext() throws Exception
    {
        char[] password = (m_options.containsKey("keystore-password") ? m_options.get("keystore-password") : "")
            .toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(m_options.get("keystore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = null;
        if (m_options.containsKey("truststore"))
        {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(m_options.get("truststore")))
            {
                trust.load(in, m_options.getOrDefault("truststore-password", "").toCharArray());
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
        }
        ssl.init(kmf.getKeyManagers(), null == tmf ? null : tmf.getTrustManagers(), null);
        return ssl;
    }

    /** One Thrift call per POST, after Basic auth or with the auth cookie that an earlier one set. */
    private void serveHttp(HttpExchange in_exchange) throws IOException
    {
        try
        {
            m_httpRequests.add(in_exchange.getRequestHeaders());
            if (!"POST".equals(in_exchange.getRequestMethod()))
            {
                in_exchange.sendResponseHeaders(405, -1);
                return;
            }
            if ((isSasl() || null != m_signIn) && !hasCookie(in_exchange))
            {
                if (null != m_signIn && !m_signIn.admit(in_exchange))
                {
                    return;
                }
                if (null == m_signIn && !isSignedIn(in_exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    in_exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"impala\"");
                    in_exchange.getResponseHeaders().add("X-ThriftServer-Error-Message", "Authentication failed");
                    in_exchange.sendResponseHeaders(401, -1);
                    return;
                }
                // This cookie stays valid until revokeSignIns. Impala's auth cookie also expires
                // once its configured lifetime has passed.
                String token = new BigInteger(128, s_random).toString(36);
                m_cookies.add(token);
                in_exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; 0 < (n = in_exchange.getRequestBody().read(buffer)); )
            {
                body.write(buffer, 0, n);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m_processor.process(new TBinaryProtocol(new TMemoryInputTransport(body.toByteArray())),
                new TBinaryProtocol(new TIOStreamTransport(out)));
            in_exchange.getResponseHeaders().add("Content-Type", "application/x-thrift");
            in_exchange.sendResponseHeaders(200, out.size());
            out.writeTo(in_exchange.getResponseBody());
        }
        catch (TException | RuntimeException e)
        {
            in_exchange.getResponseHeaders().add("X-ThriftServer-Error-Message", String.valueOf(e.getMessage()));
            in_exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            in_exchange.close();
        }
    }

    private boolean hasCookie(HttpExchange in_exchange)
    {
        for (String header : in_exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
        {
            for (String cookie : header.split(";"))
            {
                String[] pair = cookie.trim().split("=", 2);
                if (2 == pair.length && COOKIE.equals(pair[0]) && m_cookies.contains(pair[1]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Basic credentials: the user and password the server was started with (unset: any). */
    private boolean isSignedIn(String in_authorization)
    {
        if (null == in_authorization || !in_authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(in_authorization.substring(6).trim()),
            StandardCharsets.UTF_8).split(":", 2);
        return 2 == pair.length && (!m_options.containsKey("user") || m_options.get("user").equals(pair[0]))
            && (!m_options.containsKey("password") || m_options.get("password").equals(pair[1]));
    }

    public int getPort()
    {
        return m_port;
    }

    /** The stand-in sign-in services (with --sso), for tests. */
    public StandInSignIn getSignIn()
    {
        return m_signIn;
    }

    /** Makes the tokens and auth cookies handed out so far invalid: their next request gets a 401. */
    public void revokeSignIns()
    {
        m_cookies.clear();
        m_signIn.revoke();
    }

    /** The headers of the HTTP requests so far, in order (for tests). */
    public List<Headers> getHttpRequests()
    {
        return m_httpRequests;
    }

    /** The GetOperationStatus calls so far for the operations of a statement (for tests). */
    public int getStatusCalls(String in_sql)
    {
        AtomicInteger calls = m_service.m_statusCalls.get(in_sql);
        return null == calls ? 0 : calls.get();
    }

    /** Stops listening, drops the open connections and the database. */
    @Override
    public void close()
    {
        if (null != m_http)
        {
            m_http.stop(0);
            m_service.shutdown();
            return;
        }
        m_server.stop();
        m_socket.close();
        for (Client c : m_clients)
        {
            c.m_transport.close();
        }
        m_service.shutdown();
    }
}
