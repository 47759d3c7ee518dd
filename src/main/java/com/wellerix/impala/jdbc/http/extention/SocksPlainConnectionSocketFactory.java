/*
 * Plain-socket factory that routes each connection through a SOCKS proxy. The proxy address is
 * read from the HttpContext attribute socks.address, which must be set before a socket is
 * requested.
 */
package com.wellerix.impala.jdbc.http.extention;

import com.wellerix.impala.jdbc42.internal.apache.http.protocol.HttpContext;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class SocksPlainConnectionSocketFactory extends ExtendedPlainConnectionSocketFactory
{
    public SocksPlainConnectionSocketFactory(final ILogger in_oLogger)
    {
        super(in_oLogger);
        LogUtilities.logFunctionEntrance(in_oLogger);
        // The superclass logger field is private, so this class keeps its own copy.
        m_logger = in_oLogger;
    }

    @Override
    public Socket createSocket(final HttpContext in_oContext) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_oContext);
        InetSocketAddress socks_addr = (InetSocketAddress)in_oContext.getAttribute("socks.address");
        // A missing attribute yields a null address, which the Proxy constructor rejects with
        // IllegalArgumentException. A value that is not an InetSocketAddress already fails the
        // cast above.
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, socks_addr);
        return new Socket(proxy);
    }

    private ILogger m_logger;
}
