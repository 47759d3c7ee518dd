package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.jdbc.common.DSTrustManager;
import com.wellerix.impala.jdbc.common.SSLTransportParameters;
import com.wellerix.impala.jdbc.rpc.HttpClientFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.wellerix.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Factory used to configure SSL socket and HTTPS client objects.
 */
public class TETSSLTransportFactory
{
    /*
     * Values used to identified SSL protocols.
     */
    private static final String PROTOCOL_SSL = "SSL";

    /**
     * Returns a configured socket using a custom socket factory for client
     * whose server authentication type is SSL.
     *
     * @param settings               Connection settings to use to create the
     *                               new socket.
     * @param sslTransportParameters SSLTransportParameters to configure the
     *                               new socket.
     * @param socketFactory          socket factory to creating sockets.
     * @param log                    Logger instance.
     * @return a configured socket for client whose server authentication type
     *         is SSL.
     *
     * @throws ErrorException
     */
    public static TSocket getClientSocket(
        final HiveJDBCSettings settings,
        final SSLTransportParameters sslTransportParameters,
        final SocketFactory socketFactory,
        final ILogger log) throws ErrorException
    {
        // Delegates with no pre-connected socket, so createClient either uses the socket factory
        // or opens the SSL socket directly.
        return getClientSocket(
            settings,
            sslTransportParameters,
            socketFactory,
            null,
            log);
    }

    /**
     * Returns a configured socket for client whose server authentication type
     * is SSL.
     *
     * @param settings               Connection settings to use to create the new socket.
     * @param sslTransportParameters SSLTransportParameters to configure the new socket.
     * @param socketFactory          socket factory to creating sockets.
     * @param socket                 Active socket for which to enable SSL.
     * @param log                    Instance of ILogger for logging messages.
     * @return a configured socket for client whose server authentication type
     *         is SSL.
     *
     * @throws ErrorException
     */
    public static TSocket getClientSocket(
        final HiveJDBCSettings settings,
        final SSLTransportParameters sslTransportParameters,
        final SocketFactory socketFactory,
        final Socket socket,
        final ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(
            log,
            settings,
            sslTransportParameters,
            socketFactory,
            socket);

        // Checked before building the context because every later step reads these parameters; a
        // null here would otherwise surface as a NullPointerException.
        if (null == sslTransportParameters)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name());
        }

        // A new SSLContext is built for each socket, so key store and trust settings are read
        // again on every connection.
        final SSLContext sslContext = createSSLContext(
            sslTransportParameters,
            settings.m_host);

        // The caller's socket is used only when socketFactory is null; if both are given, the
        // factory wins and the socket is ignored.
        return createClient(settings, sslContext, socketFactory, socket);
    }

    /**
     * Returns a configured HTTPS client instance.
     *
     * @param settings               Connection settings to use to create the
     *                               new socket.
     * @param sslTransportParameters SSLTransportParameters to configure the
     *                               new socket.
     * @param socketFactory          socket factory to creating sockets.
     * @param dnsResolver            DNS Resolver
     * @param log                    Logger instance.
     * @return a configured HTTPS client instance.
     *
     * @throws ErrorException
     */
    public static HttpClientBuilder getHttpsClient(
        final HiveJDBCSettings settings,
        final SSLTransportParameters sslTransportParameters,
        final SocketFactory socketFactory,
        final DnsResolver dnsResolver,
        final ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(
            log,
            settings,
            sslTransportParameters,
            socketFactory,
            dnsResolver);

        // Same precondition as for the plain socket path; the HTTPS builder cannot be configured
        // without SSL parameters.
        if (null == sslTransportParameters)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name());
        }

        // Host name checks are relaxed when either a certificate name mismatch or a self-signed
        // certificate is allowed; both flags map to the same switch.
        return HttpClientFactory.createHttpClientBuilder(
            socketFactory,
            createSSLContext(sslTransportParameters, settings.m_host),
            dnsResolver,
            sslTransportParameters.getCertNamesMismatch() ||
            sslTransportParameters.getAllowSelfSigned(),
            settings.m_proxySettings,
            log);
    }
    
    /**
     * Iterates through the protocols in the array and removes any SSL versions
     * that might be configured for this environment. Returns a new array
     * containing all of the non-SSL protocols.
     *
     * @param protocolsFromSocket The original array of protocols for the SSL
     *                            socket.
     * @return A new array of protocols, with no SSL protocol versions.
     */
    private static String[] removeSSLProtocols(
        final String[] protocolsFromSocket)
    {
        // The debug text is assembled but never logged or returned, so it does not affect the
        // result.
        final StringBuffer debugInfo = new StringBuffer();
        debugInfo.append("Input protocols = '");
        final List<String> noSSLProtocols = new ArrayList<String>();
        // Order is kept: protocols come back in the same order the socket listed them, minus the
        // filtered ones.
        for (final String thisProtocol : protocolsFromSocket)
        {
            debugInfo.append(thisProtocol);
            debugInfo.append(",");

            // Null entries are skipped, so they are dropped from the result instead of causing an
            // exception.
            if (null != thisProtocol)
            {
                // if it matches SSL* then do not add it.
                if (!thisProtocol.toUpperCase().contains(PROTOCOL_SSL))
                {
                    noSSLProtocols.add(thisProtocol);
                }
            }
        }

        debugInfo.append("', enabled protocols = '");
        for (final String noSSLProtocol : noSSLProtocols)
        {
            debugInfo.append(noSSLProtocol);
            debugInfo.append(",");
        }
        debugInfo.append("'");

        // Always returns a new array, possibly empty, and never null.
        return noSSLProtocols.toArray(new String[noSSLProtocols.size()]);
    }

    /**
     * Creates an SSLContext object from Context.
     *
     * @param sslTransportParameters See sslTransportParameters.
     * @param hostName               Name of host to which we are trying to connect to.
     * @return SSLContext object.
     *
     * @throws ErrorException
     */
    private static SSLContext createSSLContext(
        final SSLTransportParameters sslTransportParameters, String hostName) throws ErrorException
    {
        try
        {
            // The protocol name comes from the parameters, so an unknown name fails here and is
            // reported as an authentication transport error.
            final SSLContext context = SSLContext
                .getInstance(sslTransportParameters.getProtocol());
            
            // Get the Java Key Manager for managing keys for the System KeyStore
            KeyManager[] keyManagers = null;
            
            // Client keys are loaded only when a key store was configured; otherwise keyManagers
            // stays null and SSLContext.init uses the default key managers.
            if (sslTransportParameters.isKeyStoreSet)
            {
                KeyManagerFactory keyManagerFactory = 
                    KeyManagerFactory.getInstance(
                        sslTransportParameters.getKeyManagerType());
                
                KeyStore keyStore;
                // An explicit provider selects a specific KeyStore implementation; without one,
                // the first installed provider that supports the type is used.
                if (null != sslTransportParameters.getKeyStoreProvider())
                {
                    // Get the KeyStore Type with Provider
                    keyStore = KeyStore.getInstance(
                        sslTransportParameters.getKeyStoreType(), 
                        sslTransportParameters.getKeyStoreProvider());
                }
                else
                {
                    // Get the KeyStore Type without Provider
                    keyStore = KeyStore.getInstance(
                        sslTransportParameters.getKeyStoreType());
                }
                
                // The same password opens the key store and recovers the private keys, so both
                // must match. A null password still loads the store but skips its integrity check.
                char[] password = null;
                if (null != sslTransportParameters.getKeyPass())
                {
                    password = sslTransportParameters.getKeyPass().toCharArray();
                }
                // Load the keyStore with the specified Provider
                try (FileInputStream keyStoreStream =
                    new FileInputStream(sslTransportParameters.getKeyStore()))
                {
                    keyStore.load(keyStoreStream, password);
                }
                
                // Initialize the keyManagerFactory
                keyManagerFactory.init(keyStore, password);
                
                // Get the keyManagers from the keyManagerFactory
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            
            // A single trust manager decides server trust for this host, so hostName is needed
            // here as well as in the socket setup.
            final TrustManager[] trustManagers = new TrustManager[] {
                new DSTrustManager(
                    sslTransportParameters, 
                    hostName)};

            // A null SecureRandom makes the context use the platform default source of randomness.
            context.init(keyManagers, trustManagers, null);

            // The protocol filtering applies only to this throwaway engine and not to the context
            // itself. Sockets made later from the context are filtered again in createClient.
            SSLEngine engine = context.createSSLEngine();
            String[] enabledProtocols = removeSSLProtocols(
                engine.getEnabledProtocols());
            engine.setEnabledProtocols(enabledProtocols);

            return context;
        }
        catch (Exception e)
        {
            // Every failure here, whether a missing key store file, a bad password or an unknown
            // algorithm, is wrapped in one error key with the original message. The cause is kept
            // for diagnosis.
            final ErrorException exception = HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(
                    HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(),
                    e.getMessage());

            exception.initCause(e);

            throw exception;
        }
    }

    /**
     * Returns a configured client SSL socket.
     *
     * @param settings Connection settings to use to create the new client.
     * @param context  SSLContext object.
     * @param socket   Active socket for which to enable SSL.
     * @return An SSL client.
     *
     * @throws ErrorException
     */
    private static TSocket createClient(
        final HiveJDBCSettings settings,
        final SSLContext context,
        final SocketFactory origSocketFactory,
        final Socket socket) throws ErrorException
    {
        final SSLSocketFactory sslSocketFactry = context.getSocketFactory();

        try
        {           
            /*
             * Create SSL socket. This configures a socket for use with SSL.
             */

            Socket innerSocket = null;
            // A custom factory connects to the pre-resolved host, and the SSL layer is then put on
            // top of that connection.
            if (null != origSocketFactory)
            {
                innerSocket = origSocketFactory.createSocket();
                innerSocket.connect(
					new InetSocketAddress(settings.m_customNetworkHooksSettings.m_resolvedHost,
						settings.m_port));
            }
            else if (null != socket)
            {
                innerSocket = socket;
            }

            SSLSocket sslTransport;
            if (null == innerSocket)
            {
                // With no inner socket, the SSL factory connects to the resolved host by itself.
                sslTransport = (SSLSocket) sslSocketFactry.createSocket(
					settings.m_customNetworkHooksSettings.m_resolvedHost,
                    settings.m_port);
            }
            else
            {
                // The logical host name, not the resolved address, is passed here so the
                // handshake's host identification matches the server certificate. Passing true
                // closes the inner socket when the SSL socket is closed.
                sslTransport = (SSLSocket) sslSocketFactry.createSocket(
                    innerSocket,
                    settings.m_host,
                    settings.m_port,
                    true);
            }

            // This runs after the connect, so it bounds reads and not the time taken to connect.
            sslTransport.setSoTimeout(settings.m_timeout);
            
            // Make sure that the protocols set for the sslTransport don't
            // include any of the bad SSL protocol versions. 
            String[] enabledProtocols = removeSSLProtocols(
                sslTransport.getEnabledProtocols());
            // This must happen before the first I/O on the socket, because the handshake starts
            // lazily and uses the enabled list at that moment.
            sslTransport.setEnabledProtocols(enabledProtocols);

            final TSocket tSocket = new TSocket(sslTransport);
            // TSocket keeps its own timeout, so it is set again to stay consistent with the
            // socket.
            tSocket.setTimeout(settings.m_timeout);

            return tSocket;
        }
        catch (Exception e)
        {
            // Any failure in connecting or setting up the socket is reported as a connection error
            // to the resolved host and port.
            final ErrorException exception = HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(
                    HiveJDBCMessageKey.CONN_THRIFT_COULD_NOT_CONNECT.name(),
                    new String[]{
						settings.m_customNetworkHooksSettings.m_resolvedHost, String
						.valueOf(settings.m_port)});

            exception.initCause(e);

            throw exception;
        }
    }
}
