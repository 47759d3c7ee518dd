/*
 * Plain-socket factory for the HTTP connection layer that hands out unconnected sockets from a
 * supplied javax.net SocketFactory and logs each call. Only createSocket is overridden, so
 * connecting stays with the inherited PlainConnectionSocketFactory code.
 */
package com.wellerix.impala.jdbc.http.extention;

import com.wellerix.impala.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class ExtendedPlainConnectionSocketFactory extends PlainConnectionSocketFactory
{

    public ExtendedPlainConnectionSocketFactory(final ILogger in_oLogger)
    {
        LogUtilities.logFunctionEntrance(in_oLogger);
        m_logger = in_oLogger;
    }

    public ExtendedPlainConnectionSocketFactory(
        SocketFactory socketfactory,
        final ILogger in_oLogger)
    {
        LogUtilities.logFunctionEntrance(in_oLogger, socketfactory);
        m_logger = in_oLogger;
        m_socketfactory = socketfactory;
    }

    @Override
    public Socket createSocket(final HttpContext in_oContext) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_oContext);
        // The context is only logged. Only the two-argument constructor sets m_socketfactory;
        // instances built with the logger-only constructor depend on a subclass overriding this
        // method.
        return m_socketfactory.createSocket();
    }

    private SocketFactory m_socketfactory;
    private ILogger       m_logger;
}
