/*
 * Creates the client, with its open session, for a connection's settings, and reports which
 * service discovery modes the factory supports.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.ServiceDiscoveryMode;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Creates the client, with its open session, for a connection.
 */
public interface IHiveClientFactory
{
    IHiveClient<?> createClient(
        HiveJDBCSettings settings,
        ILogger log,
        IWarningListener warningListener) throws ErrorException;

    /**
     * The log is passed only for the check's own logging.
     */
    boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger log);
}
