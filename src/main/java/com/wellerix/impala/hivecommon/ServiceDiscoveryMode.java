package com.wellerix.impala.hivecommon;

/**
 * The service discovery modes; the ServiceDiscoveryMode connection property is the ordinal.
 */
public enum ServiceDiscoveryMode
{
    /**
     * Order matters: the ServiceDiscoveryMode property value is the ordinal, so 0 is this mode and
     * 1 is ZOOKEEPER.
     */
    NO_SERVICE_DISCOVERY,
    ZOOKEEPER
}
