package com.wellerix.impala.hivecommon.exceptions;

import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

/**
 * Helpers for the exceptions of the hivecommon layer.
 */
public final class HiveJDBCExceptionUtils
{
    private HiveJDBCExceptionUtils()
    {
    }

    /**
     * Logs the error through the shared logging helper, so errors of this layer are logged in one
     * way.
     */
    public static void logException(Throwable e, ILogger log)
    {
        LogUtilities.logError(e, log);
    }
}
