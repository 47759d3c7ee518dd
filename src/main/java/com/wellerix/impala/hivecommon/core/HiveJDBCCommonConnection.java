/*
 * Wraps one HiveServer2 client session as a DSI connection. connect loads the request's settings
 * into the settings object, then has the driver's client factory open a client with those
 * settings, the driver's log and the current warning listener, and reads the server's DBMS name
 * once. Statements made by createStatement reach the client and settings through getClient and
 * getSettings. disconnect drops the client, so a second call does nothing. getProperty answers
 * from the cached name and the loaded settings.
 */
package com.wellerix.impala.hivecommon.core;

import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.IHiveClient;
import com.wellerix.impala.jdbc.core.DSCommonConnection;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The DSI connection to a HiveServer2 server: one client session per connection.
 */
public class HiveJDBCCommonConnection extends DSCommonConnection
{
    private HiveJDBCCommonDriver m_driver;

    private HiveJDBCSettings m_settings = new HiveJDBCSettings();

    private IHiveClient<?> m_client;

    private IWarningListener m_warningListener;

    private String m_dbmsName;

    public HiveJDBCCommonConnection(HiveJDBCCommonDriver driver)
    {
        m_driver = driver;
    }

    /**
     * Reads the connection settings and opens the session.
     */
    @Override
    public void connect(ConnSettingRequestMap settings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        m_settings.load(settings);
        // The listener is passed as it stands at this moment, so setWarningListener has to be
        // called before connect for the client to post warnings to it; a listener set later is not
        // seen by this client.
        m_client = m_driver.getClientFactory().createClient(m_settings, getConnectionLog(), m_warningListener);
        // The name is asked of the server only here; getProperty returns this cached value, which
        // is null before connect.
        m_dbmsName = m_client.getInfo(TGetInfoType.CLI_DBMS_NAME);
    }

    @Override
    public IStatement createStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        return new HiveJDBCStatement(this);
    }

    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        if (null != m_client)
        {
            m_client.disconnect();
            // Clearing the field makes a repeated disconnect skip the call, and any later
            // getClient, such as a prepare on an existing statement, gets null.
            m_client = null;
        }
    }

    public IHiveClient<?> getClient()
    {
        return m_client;
    }

    @Override
    public ILogger getConnectionLog()
    {
        // Every connection made by the same driver object writes to that driver's single log.
        return m_driver.getDriverLog();
    }

    public HiveJDBCSettings getSettings()
    {
        return m_settings;
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public void setWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    @Override
    public Variant getProperty(int key) throws ErrorException
    {
        switch (key)
        {
            case PROP_DBMS_NAME:
                return new Variant(Variant.TYPE_STRING, m_dbmsName);
            case PROP_DBMS_VERSION:
                return new Variant(Variant.TYPE_STRING, m_settings.m_serverVersion);
            case PROP_CURRENT_CATALOG:
                return new Variant(Variant.TYPE_STRING, m_settings.m_catalog);
            case PROP_CURRENT_SCHEMA:
                return new Variant(Variant.TYPE_STRING, m_settings.m_Schema);
            case PROP_USER_NAME:
                return new Variant(Variant.TYPE_STRING, m_settings.m_username);
            // Unknown keys give null, not an error.
            default:
                return null;
        }
    }

    /**
     * The current catalog and schema change only through the statements that set them.
     */
    @Override
    public void setProperty(int key, Variant value) throws ErrorException
    {
        // Nothing is stored: the value is only logged, so getProperty keeps answering from the
        // loaded settings.
        LogUtilities.logFunctionEntrance(getConnectionLog(), key, value);
    }
}
