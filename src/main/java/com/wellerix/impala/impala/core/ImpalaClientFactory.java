package com.wellerix.impala.impala.core;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.ServiceDiscoveryMode;
import com.wellerix.impala.hivecommon.api.ServiceDiscoveryFactory;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.zookeeper.ZooKeeper;

/**
 * The client factory of the Impala driver. With ZooKeeper discovery the servers are the children of
 * the ZooKeeperNameSpace znode, each holding "host:port", tried in the order of their names. The
 * driver takes a new factory for each connect, so the list is read anew each time.
 */
public class ImpalaClientFactory extends ServiceDiscoveryFactory
{
    /**
     * The session timeout in milliseconds.
     */
    private static final int ZK_SESSION_TIMEOUT = 10000;

    /**
     * Null until the first getNextServer call. After that it is used up one server at a time and
     * never read again.
     */
    private Iterator<String> m_servers;

    @Override
    public boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger log)
    {
        return ServiceDiscoveryMode.NO_SERVICE_DISCOVERY == serviceDiscoveryMode
            || ServiceDiscoveryMode.ZOOKEEPER == serviceDiscoveryMode;
    }

    @Override
    protected String getNextServer(HiveJDBCSettings settings, ILogger log)
    {
        // The list is read only once per factory, so later calls go on through the same list.
        if (null == m_servers)
        {
            m_servers = discoverServers(settings, log).iterator();
        }
        // Null once every server has been handed out, or when none was found.
        return m_servers.hasNext() ? m_servers.next() : null;
    }

    /**
     * Reads the registered servers; a ZooKeeper failure becomes the cause of the "no servers" error.
     */
    private List<String> discoverServers(HiveJDBCSettings settings, ILogger log)
    {
        HiveJDBCSettings.ZooKeeperSettings zk = settings.m_zookeeperSettings;
        LogUtilities.logFunctionEntrance(log, zk.m_zkQuorum, zk.m_zkNamespace);
        List<String> servers = new ArrayList<String>();
        String root = "/" + zk.m_zkNamespace;
        // try-with-resources closes the ZooKeeper session even on error. The watcher does nothing,
        // since no watch is set.
        try (ZooKeeper client = new ZooKeeper(zk.m_zkQuorum, ZK_SESSION_TIMEOUT, event -> { }))
        {
            List<String> children = client.getChildren(root, false);
            // Sorting by znode name gives a stable order in which the servers are tried.
            Collections.sort(children);
            for (String child : children)
            {
                // Trimming drops any whitespace or newline stored with "host:port".
                servers.add(new String(client.getData(root + "/" + child, false, null), StandardCharsets.UTF_8).trim());
            }
        }
        catch (Exception e)
        {
            // Servers read before the failure are still returned. The error is kept so it can be
            // reported if no server connects.
            m_cacheExp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_CONNECTION_ERROR.name(),
                new String[] { String.valueOf(settings.m_serviceDiscoveryMode), zk.m_zkQuorum + root, e.getMessage() });
            m_cacheExp.initCause(e);
            HiveJDBCExceptionUtils.logException(m_cacheExp, log);
        }
        return servers;
    }
}
