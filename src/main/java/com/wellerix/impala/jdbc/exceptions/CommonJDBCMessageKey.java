package com.wellerix.impala.jdbc.exceptions;

/**
 * Message keys of the common component (DSDriver.s_CommonMessages), with texts in
 * com/wellerix/impala/jdbc/exceptions/messages.properties.
 */
public enum CommonJDBCMessageKey
{
    CONN_SSL_PARAMS_NOT_SET,
    CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR,
    FAILED_ENCRYPTION_INITIALIZATION,
    ENCRYPTION_OPERATION_ERROR,
    CACHE_FILE_OPERATION_ERROR
}
