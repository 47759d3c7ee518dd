package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IDriver;
import com.wellerix.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.WarningListener;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The base of the JDBC driver: it accepts "jdbc:<sub protocol>:" URLs, makes the DSI connection
 * through the DSI driver and wraps it with the JDBC object factory.
 */
public abstract class AbstractDriver implements Driver
{
    private static String s_dsiDriverClassName;

    private JDBCObjectFactory m_objectFactory;

    /**
     * Loads the DSI driver and registers the JDBC driver with the DriverManager.
     *
     * @param driver The JDBC driver.
     * @param dsiDriverClassName The class name of the DSI driver.
     * @throws SQLException
     */
    public static void initialize(AbstractDriver driver, String dsiDriverClassName) throws SQLException
    {
        // The class name is stored before the DSI driver is loaded, so later connects use it.
        s_dsiDriverClassName = dsiDriverClassName;
        // The DSI driver is loaded before registration, so a driver whose DSI class cannot be
        // loaded throws here and is never registered.
        getDSIDriver(dsiDriverClassName);
        DriverManager.registerDriver(driver);
    }

    /**
     * Returns the DSI driver of the process, creating it on first use.
     */
    static synchronized IDriver getDSIDriver(String dsiDriverClassName) throws SQLException
    {
        // One DSI driver serves the whole process. If the stored one is of another class, it is
        // replaced for every later user of the singleton. The lock stops two threads from creating
        // it at once.
        IDriver driver = DSIDriverSingleton.getInstance();
        if (null == driver || !driver.getClass().getName().equals(dsiDriverClassName))
        {
            try
            {
                // Any failure to load or instantiate the class becomes a SQLException.
                driver = (IDriver)Class.forName(dsiDriverClassName).newInstance();
            }
            catch (Exception e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, null);
            }
            DSIDriverSingleton.setInstance(driver);
        }
        return driver;
    }

    /**
     * Opens a DSI connection with the given settings and wraps it in a JDBC connection.
     */
    static SConnection connect(
        IDriver driver,
        JDBCObjectFactory factory,
        String url,
        Properties settings) throws SQLException
    {
        ConnSettingRequestMap request = new ConnSettingRequestMap(settings);
        // The user and password given to DriverManager or a DataSource are the UID and PWD settings.
        if (!request.containsKey("UID") && request.containsKey("user"))
        {
            request.put("UID", request.get("user"));
        }
        if (!request.containsKey("PWD") && request.containsKey("password"))
        {
            request.put("PWD", request.get("password"));
        }
        // Logging is set up from the settings before the first log line, so that line uses this
        // connection's log settings.
        LogUtilities.configure(driver.getDriverLog(), request);
        // Passwords and secrets given in the URL are not logged.
        LogUtilities.logFunctionEntrance(
            driver.getDriverLog(), url.replaceAll("(?i)(\\w*(Pwd|Secret))=[^;]*", "$1=****"));

        WarningListener listener = new WarningListener(driver.getMessageSource(), driver.getLocale());
        IConnection connection = null;
        try
        {
            connection = driver.createConnection();
            // The listener is set before connect so that warnings raised while connecting are
            // kept.
            connection.setWarningListener(listener);
            connection.connect(request);
            SConnection result = factory.createConnection(connection, url);
            // The factory is attached only if factory.createConnection did not attach one.
            if (null == result.m_objectFactory)
            {
                result.m_objectFactory = factory;
            }
            return result;
        }
        catch (Exception e)
        {
            try
            {
                if (null != connection)
                {
                    // A half-opened connection is closed before the error is rethrown.
                    connection.disconnect();
                }
            }
            catch (Exception ignored)
            {
                // The first error is the one reported.
            }
            throw ExceptionConverter.getInstance().toSQLException(e, listener, driver.getDriverLog());
        }
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        return null != url && url.startsWith("jdbc:" + getSubProtocol() + ":");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        // Returning null for a foreign URL follows the Driver contract, so DriverManager goes on
        // to the next driver.
        if (!acceptsURL(url))
        {
            return null;
        }
        // The caller's properties are copied, so neither the URL parsing nor the UID and PWD
        // mapping changes them.
        Properties settings = new Properties();
        if (null != info)
        {
            settings.putAll(info);
        }
        if (!parseSubName(url.substring(("jdbc:" + getSubProtocol() + ":").length()), settings))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.DEFAULT, url);
        }
        return connect(getDSIDriver(s_dsiDriverClassName), getObjectFactory(), url, settings);
    }

    @Override
    public int getMajorVersion()
    {
        // Takes part 0, the major number, of the driver's version string.
        return SDatabaseMetaData.getVersionPart(SDatabaseMetaData.getDriverProperty(IDriver.PROP_DRIVER_VERSION), 0);
    }

    @Override
    public int getMinorVersion()
    {
        // Takes part 1, the minor number, of the driver's version string.
        return SDatabaseMetaData.getVersionPart(SDatabaseMetaData.getDriverProperty(IDriver.PROP_DRIVER_VERSION), 1);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw (SQLFeatureNotSupportedException)ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.DRIVER_NOT_CAPABLE, null, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    protected abstract String getSubProtocol();

    /**
     * Parses the part of the URL after "jdbc:<sub protocol>:" into the settings.
     *
     * @return False if the URL is not valid.
     */
    protected abstract boolean parseSubName(String subName, Properties info);

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    private synchronized JDBCObjectFactory getObjectFactory()
    {
        if (null == m_objectFactory)
        {
            m_objectFactory = createJDBCObjectFactory();
        }
        return m_objectFactory;
    }
}
