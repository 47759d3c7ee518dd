/*
 * Binds the shared HiveServer2 driver layer to Impala. It names the driver to the common base and
 * makes common connections. Each request for a client factory gets a fresh ZooKeeper-capable
 * factory. The query generator and query translator are two shared instances that every caller
 * receives.
 */
package com.wellerix.impala.impala.core;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.IHiveClientFactory;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.querytranslation.IQueryGenerator;
import com.wellerix.impala.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.wellerix.impala.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The DSI driver of Impala.
 */
public class ImpalaJDBCDriver extends HiveJDBCCommonDriver
{
    /**
     * Impala takes INSERT statements as written, so no query is generated from a parse tree.
     */
    private static final IQueryGenerator s_queryGenerator = new IQueryGenerator()
    {
        // Every call fails, so a caller that needs SQL rebuilt from a parse tree gets an invalid
        // parse tree error rather than generated text.
        public String generate(IPTNode root, HiveJDBCSettings settings, ExecutionContexts contexts)
            throws ErrorException
        {
            throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
    };

    /**
     * Impala queries are sent as written.
     */
    private static final IQueryTranslator s_queryTranslator = new IQueryTranslator()
    {
    };

    public ImpalaJDBCDriver() throws ErrorException
    {
        super("ImpalaJDBCDriver", "", "ImpalaJDBC_driver");
    }

    @Override
    public IConnection createConnection() throws ErrorException
    {
        // Each call gives a new, unconnected connection tied to this driver;
        // AbstractDriver.connect then sets its warning listener and connects it.
        return new HiveJDBCCommonConnection(this);
    }

    @Override
    public IHiveClientFactory getClientFactory()
    {
        // A new factory per call keeps each connect's server list separate, because
        // ImpalaClientFactory reads the discovered servers once and then walks its own iterator.
        return new ImpalaClientFactory();
    }

    @Override
    public IQueryGenerator getQueryGenerator()
    {
        // One stateless instance is handed to every caller.
        return s_queryGenerator;
    }

    @Override
    public IQueryTranslator getQueryTranslator()
    {
        return s_queryTranslator;
    }
}
