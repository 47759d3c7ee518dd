package com.wellerix.impala.hivecommon.exceptions;

import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

/*
 * This exception is thrown when the token used for token based authentication
 * of the connection has expired.
 */
public class TETokenExpirationException extends TTransportException
{
    /** 
     * Constructor.
     *
     * @param message message.
     */
    public TETokenExpirationException(String message)
    {
        // This subclasses TTransportException so that it passes through transport-level catch
        // blocks while callers can still tell it apart.
        super(message);
    }
}
