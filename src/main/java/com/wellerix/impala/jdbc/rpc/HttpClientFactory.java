package com.wellerix.impala.jdbc.rpc;

import com.wellerix.impala.jdbc.http.extention.ExtendedPlainConnectionSocketFactory;
import com.wellerix.impala.jdbc.http.extention.ExtentedSSLConnectionSocketFactory;
import com.wellerix.impala.jdbc.http.extention.SocksPlainConnectionSocketFactory;
import com.wellerix.impala.jdbc.http.extention.SocksSSLConnectionSocketFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpHost;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.wellerix.impala.jdbc42.internal.apache.http.config.RegistryBuilder;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.DnsResolver;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.socket.ConnectionSocketFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.wellerix.impala.jdbc42.internal.apache.http.impl.conn.BasicHttpClientConnectionManager;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.net.InetSocketAddress;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Builds the HttpClients of the HTTP transport: one connection, plain or SSL, direct or through an
 * HTTP or SOCKS proxy.
 */
public final class HttpClientFactory
{
    private HttpClientFactory()
    {
    }

    /**
     * @param socketFactory     The factory of the raw sockets, or null for plain sockets.
     * @param sslContext        The SSL context for https, or null for http only.
     * @param dnsResolver       The DNS resolver, or null for the system's.
     * @param allowHostNameMismatch Whether the host name need not match the server certificate.
     * @param proxySettings     The proxies, or null for none.
     * @param log               The logger.
     * @return A builder of the client; the caller adds the cookie store.
     */
    public static HttpClientBuilder createHttpClientBuilder(
        SocketFactory socketFactory,
        SSLContext sslContext,
        DnsResolver dnsResolver,
        boolean allowHostNameMismatch,
        ProxySettings proxySettings,
        ILogger log)
    {
        LogUtilities.logFunctionEntrance(log, socketFactory, sslContext, dnsResolver, allowHostNameMismatch);
        HttpClientBuilder builder = HttpClientBuilder.create();
        RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.create();
        // SOCKS is used only when a SOCKS host is set. It then takes the place of socketFactory
        // for both http and https.
        boolean socks = null != proxySettings && null != proxySettings.m_socksProxyHost;
        if (socks)
        {
            // The SOCKS socket factories read the proxy address from the context of each request.
            final InetSocketAddress address =
                new InetSocketAddress(proxySettings.m_socksProxyHost, proxySettings.m_socksProxyPort);
            // Request interceptors run before the route's connection is opened, so the address is
            // in the context when the SOCKS factory connects. The attribute key must match the one
            // those factories read.
            builder.addInterceptorFirst(
                (HttpRequestInterceptor) (request, context) -> context.setAttribute("socks.address", address));
            registry.register("http", new SocksPlainConnectionSocketFactory(log));
        }
        else
        {
            // With no socketFactory, the library's default plain factory is used.
            registry.register("http", (null == socketFactory) ? PlainConnectionSocketFactory.getSocketFactory()
                : new ExtendedPlainConnectionSocketFactory(socketFactory, log));
        }
        // Without an SSL context, "https" is not registered, so only http connections can be made.
        if (null != sslContext)
        {
            // When the mismatch is allowed, the host name is not compared with the certificate at
            // all.
            HostnameVerifier verifier = allowHostNameMismatch
                ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            // SOCKS comes first, then the caller's socketFactory, then the library default, the
            // same order as for "http".
            registry.register("https", socks ? new SocksSSLConnectionSocketFactory(sslContext, verifier, log)
                : (null == socketFactory) ? new SSLConnectionSocketFactory(sslContext, verifier)
                : new ExtentedSSLConnectionSocketFactory(sslContext, verifier, socketFactory, log));
        }
        // An HTTP proxy and a SOCKS proxy are applied independently when both hosts are set.
        if (null != proxySettings && null != proxySettings.m_proxyHost)
        {
            builder.setProxy(new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort));
        }
        // The basic manager keeps one connection at a time. The two nulls select the library's
        // default connection factory and port resolver.
        return builder.setConnectionManager(
            new BasicHttpClientConnectionManager(registry.build(), null, null, dnsResolver));
    }

    /**
     * The proxies of the HTTP transport (ProxyHost/ProxyPort, SocksProxyHost/SocksProxyPort); a
     * null host means no proxy of that kind.
     */
    public static class ProxySettings
    {
        public String m_proxyHost;

        /**
         * Read only when m_proxyHost is not null.
         */
        public int m_proxyPort;

        public String m_socksProxyHost;

        /**
         * Read only when m_socksProxyHost is not null.
         */
        public int m_socksProxyPort;
    }
}
