package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Makes the buffer that one fetch of an operation is read into.
 */
public interface IHiveHS2BufferFactory
{
    /**
     * A new buffer for each fetch, made to suit the operation's context.
     */
    HiveServer2BaseBuffer makeHS2Buffer(HiveOperationContext context) throws ErrorException;
}
