package com.wellerix.impala.hivecommon.exceptions;

import com.wellerix.impala.jdbc42.internal.apache.http.Header;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpResponse;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

/*
 * This exception is thrown in the case of an SSO based authentication during
 * the first request and the initiation of the connection handshake.
 */
public class TEHttpSSORedirectException extends TTransportException
{
    /*
     * Definition of the location header that contains the SSO endpoint.
     */
    public static final String SSO_URI_LOCATION = "Location";

    /*
     * Defines the HTTP error code that was returned by the server.
     */
    public int errorCode;

    /*
     * The value of the SSO header provided by the server, used to identify
     * the client connection.
     */
    public String m_clientId;

    /*
     * SSO URI endpoint if we have been provided, this is the end point that
     * is used in the web-flow redirect for authentication.
     */
    public String m_uri;

    /** 
     * TEHttpSSORedirectException Constructor.
     *  
     * @param httpResponse         HTTP response.
     * @param message              Message string.
     * @param ssoHeader            Name of the SSO header.
     */
    public TEHttpSSORedirectException(
        HttpResponse httpResponse, String message, String ssoHeader)
    {
        // Both headers are optional. If either is missing, its field stays null, so callers must
        // check before using it.
        super(message);

        this.errorCode = httpResponse.getStatusLine().getStatusCode();
        // The header name comes from the caller's settings. If several such headers are present,
        // only the first one is used.
        Header header = httpResponse.getFirstHeader(ssoHeader);
        if (null != header)
        {
            this.m_clientId = header.getValue();
        }

        header = httpResponse.getFirstHeader(SSO_URI_LOCATION);
        if (null != header)
        {
            this.m_uri = header.getValue();
        }
    }
}
