/*
 * SSL socket factory whose sockets go through a SOCKS proxy, with the proxy address read from the
 * HttpContext attribute socks.address. The SSLContext and the optional verifier are passed up to
 * the parent factory.
 */
package com.wellerix.impala.jdbc.http.extention;

import com.wellerix.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class SocksSSLConnectionSocketFactory extends ExtentedSSLConnectionSocketFactory
{
    public SocksSSLConnectionSocketFactory(
        SSLContext sslContext,
        final ILogger in_oLogger)
    {
        super(sslContext, in_oLogger);
        LogUtilities.logFunctionEntrance(in_oLogger, sslContext);
        m_logger = in_oLogger;
    }

    public SocksSSLConnectionSocketFactory(
        SSLContext sslContext,
        HostnameVerifier hostnameVerifier,
        final ILogger in_oLogger)
    {
        super(sslContext, hostnameVerifier, in_oLogger);
        LogUtilities.logFunctionEntrance(in_oLogger, sslContext);
        m_logger = in_oLogger;
    }

    @Override
    public Socket createSocket(final HttpContext in_oContext) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_oContext);
        InetSocketAddress socks_addr = (InetSocketAddress) in_oContext.getAttribute("socks.address");
        // A null address, from an unset attribute, makes the Proxy constructor throw
        // IllegalArgumentException. A value of another type fails the cast first.
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, socks_addr);
        // The socket returned is plain and unconnected, and the SOCKS hop happens when it
        // connects. Since only createSocket is overridden, TLS is added by the inherited connect
        // path.
        return new Socket(proxy);
    }

    private ILogger m_logger;
}
