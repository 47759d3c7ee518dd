/*
 * SSL socket factory for the HTTP connection layer whose createSocket takes the raw socket from a
 * supplied javax.net SocketFactory. The SSLContext and the optional HostnameVerifier go to the
 * inherited SSLConnectionSocketFactory. Because only createSocket is overridden, that superclass
 * still does the connecting and TLS layering. Each constructor logs its arguments and keeps the
 * logger for createSocket.
 */
package com.wellerix.impala.jdbc.http.extention;

import com.wellerix.impala.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class ExtentedSSLConnectionSocketFactory extends SSLConnectionSocketFactory
{

    public ExtentedSSLConnectionSocketFactory(SSLContext sslContext, final ILogger in_oLogger)
    {
        // With no hostname verifier argument, the superclass applies its own default verifier.
        super(sslContext);
        LogUtilities.logFunctionEntrance(in_oLogger, sslContext);
        m_logger = in_oLogger;
    }

    public ExtentedSSLConnectionSocketFactory(
        SSLContext sslContext,
        HostnameVerifier hostnameVerifier,
        final ILogger in_oLogger)
    {
        super(sslContext, hostnameVerifier);
        LogUtilities.logFunctionEntrance(in_oLogger, sslContext);
        m_logger = in_oLogger;
    }

    public ExtentedSSLConnectionSocketFactory(
        SSLContext sslContext,
        SocketFactory socketFactory,
        final ILogger in_oLogger)
    {
        super(sslContext);
        LogUtilities.logFunctionEntrance(in_oLogger, sslContext, socketFactory);
        m_logger = in_oLogger;
        m_socketFactory = socketFactory;
    }

    public ExtentedSSLConnectionSocketFactory(
        SSLContext sslContext,
        HostnameVerifier hostnameVerifier,
        SocketFactory socketFactory,
        final ILogger in_oLogger)
    {
        super(sslContext, hostnameVerifier);
        LogUtilities.logFunctionEntrance(in_oLogger, sslContext, hostnameVerifier, socketFactory);
        m_logger = in_oLogger;
        m_socketFactory = socketFactory;
    }

    @Override
    public Socket createSocket(final HttpContext in_oContext) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_oContext);
        // Only the constructors that take a SocketFactory set m_socketFactory. The other two leave
        // it null, and the SOCKS subclass that calls them overrides this method.
        return m_socketFactory.createSocket();
    }

    private ILogger       m_logger;
    private SocketFactory m_socketFactory;
}
