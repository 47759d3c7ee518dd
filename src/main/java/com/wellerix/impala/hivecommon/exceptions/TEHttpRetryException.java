package com.wellerix.impala.hivecommon.exceptions;

import com.wellerix.impala.jdbc42.internal.apache.http.Header;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpResponse;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

/*
 * This exception is thrown in situations where the server requested that the
 * client (ODBC/JDBC driver) should retry the same request after some period of
 * time. This is part of an effort by server to control the request rate so that
 * it does not run into resource issues.
 */
public class TEHttpRetryException extends TTransportException
{
    /*
     * This is the name of the standard response header that tell clients as to
     * when the request can be retried.
     */
    private static final String RETRY_AFTER_HEADER = "Retry-After";

    /*
     * Defines the HTTP error code that was returned by the server.
     */
    public int errorCode;

    /*
     * Indicates the seconds after which the client should resend this request.
     * If the time is not present in the header, then we should take the
     * default value of the connection settings.
     */
    public int retryAfterTime = -1;

    /**
     * TEHttpRetryException Constructor
     */
    public TEHttpRetryException(HttpResponse httpResponse, String message)
    {
        // The response status line must be present, since getStatusLine is read without a null
        // check.
        super(message);

        this.errorCode = httpResponse.getStatusLine().getStatusCode();
        Header retryHeader = httpResponse.getFirstHeader(RETRY_AFTER_HEADER);
        if (null != retryHeader)
        {
            try
            {
                // Only a whole number of seconds is accepted. Any other form leaves retryAfterTime
                // at -1, which means the connection setting's default applies.
                this.retryAfterTime = Integer.valueOf(retryHeader.getValue());
            }
            catch (NumberFormatException e)
            {
                // Not a delay in seconds (e.g. an HTTP date); keep the default.
            }
        }
    }
}
