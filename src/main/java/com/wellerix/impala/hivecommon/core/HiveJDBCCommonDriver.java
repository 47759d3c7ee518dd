package com.wellerix.impala.hivecommon.core;

import com.wellerix.impala.dsi.core.impl.DSILogger;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.HiveServer2BaseBuffer;
import com.wellerix.impala.hivecommon.api.IHiveClientFactory;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.model.TypeCoercionMap;
import com.wellerix.impala.hivecommon.querytranslation.IQueryGenerator;
import com.wellerix.impala.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.impala.jdbc.core.DSDriver;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.wellerix.impala.sqlengine.SQLEngineGenericContext;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;
import com.wellerix.impala.support.exceptions.ExceptionBuilder;
import com.wellerix.impala.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;
import java.util.List;

/**
 * HiveJDBCCommonDriver is the base class for the top-level driver.
 */
public abstract class HiveJDBCCommonDriver extends DSDriver
{
    /*
     * The default value of the driver name property.
     */
    public static final String DRIVER_NAME = "ImpalaJDBC";

    /*
     * Define the driver version.
     */
    public static final int DRIVER_MAJOR_VERSION = 2;
    /**
     * These version parts feed the driver version string in setDefaultProperties.
     */
    public static final int DRIVER_MINOR_VERSION = 6;
    public static final int DRIVER_HOT_FIX_VERSION = 30;
    public static final int DRIVER_BUILD_NUMBER = 1036;

    public static final String RESOURCE_NAME = "messages";

    /**
     * This is static and shared by every driver instance and by other classes that raise errors.
     * 101 is the same component id passed to registerMessages in the constructor.
     */
    public static ExceptionBuilder s_HiveMessages = new ExceptionBuilder(101);
    /**
     * This is static, so the last driver to run setCustomTypeCoercion sets the mapping for all
     * instances.
     */
    public static TypeCoercionMap[] s_typeCoercionMapping;

    /*
     * The DSILogger for the driver.
     */
    private DSILogger m_log;

    private String m_componentName;

    private String m_catalogName;

    /**
     * Constructor that accepts a component name and catalog name.
     *
     * @param componentName The component
     * @param catalog The catalog.
     * @param logSettings extra DSILogger settings.
     *
     * @throws ErrorException
     */
    protected HiveJDBCCommonDriver(
        String componentName, 
        String catalog, 
        String logSettings) throws ErrorException
    {
        // Defaults are set before the message bundle is registered, so failures in
        // setDefaultProperties rely on messages already available to s_HiveMessages.
        super(componentName);
        
        m_componentName = componentName; 
        m_catalogName = catalog;
        
        // Create the DSI logger using the logSettings from the drivers
        m_log = new DSILogger(logSettings);
        
        // Set the default properties of the driver.
        setDefaultProperties();

        // Build the name of the message resource bundle.
        StringBuilder bundleNameBuilder = new StringBuilder(
            ExceptionUtilities.getPackageName(getHiveCommonDriverClass()));
        // This builds "<package of the common driver class>.messages". For example, a package of
        // a.b gives "a.b.messages".
        bundleNameBuilder.append(".");
        bundleNameBuilder.append(RESOURCE_NAME);

        String resourceBundlePath = bundleNameBuilder.toString();

        m_msgSrc.registerMessages(
            resourceBundlePath, 101, m_componentName);
        
        // Set the vendor name to be used for error messages.
        m_msgSrc.setVendorName("Cloudera");

        // Set the default message source to be used for error messages in SQL Engine.
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);
        
        // This is called from the constructor, so a subclass override runs before the subclass's
        // own fields are initialised.
        setCustomTypeCoercion();
    }
    
    /**
     * Creates a HiveServer2BaseBuffer with the given column descriptions.
     *
     * @param log       The logger to be used by HiveServer2BaseBuffer.
     * @param types     The columns descriptions.
     * @param isAutoSet Whether the row buffer is auto-set.
     * @param settings  The connection settings.
     * @return A HiveServer2BaseBuffer instance.
     * @throws ErrorException
     */
    public HiveServer2BaseBuffer createArrowBuffer(
        ILogger log,
        List<TColumnDesc> types,
        boolean isAutoSet,
        HiveJDBCSettings settings) throws ErrorException
    {
        // The base driver has no Arrow support. Subclasses that return true from
        // supportsArrowSerialization must also override this method.
        throw s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.ARROW_NOT_SUPPORTED.name());
    }
    
    public String getCatalogName()
    {
        return m_catalogName;
    }

    public abstract IHiveClientFactory getClientFactory();

    public String getComponentName()
    {
        return m_componentName;
    }

    /**
     * Returns the logger of the driver.
     *
     * @return The DSILogger instance.
     */
    @Override
    public DSILogger getDriverLog()
    {
        return m_log;
    }

    public abstract IQueryGenerator getQueryGenerator();

    public abstract IQueryTranslator getQueryTranslator();

    public void setCustomTypeCoercion()
    {
        s_typeCoercionMapping = null;
    }

    /**
     * Returns true if the driver supports Arrow serialization.
     */
    public boolean supportsArrowSerialization()
    {
        return false;
    }

    public void unload()
    {
        // After unload, getDriverLog returns null.
        m_log = null;
    }

    protected Class<?> getHiveCommonDriverClass()
    {
        // This assumes the concrete driver extends this class directly. A deeper hierarchy would
        // give an intermediate class and change the bundle package.
        return getClass().getSuperclass();
    }

    /**
     * Sets the default values of the driver properties.
     *
     * @throws ErrorException
     */
    private void setDefaultProperties() throws ErrorException
    {
        try
        {
            /* Set the default value for the driver name property. */
            setProperty(
                PROP_DRIVER_NAME,
                new Variant(
                    Variant.TYPE_STRING,
                    DRIVER_NAME));

            /* Set the default value for the driver version property. */
            String driverVersion = MessageFormat.format(
                "{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                DRIVER_MAJOR_VERSION,
                DRIVER_MINOR_VERSION,
                DRIVER_HOT_FIX_VERSION,
                DRIVER_BUILD_NUMBER);

            setProperty(
                PROP_DRIVER_VERSION,
                new Variant(
                    Variant.TYPE_STRING,
                    driverVersion));

            /* Set the default values of the remaining driver properties. */
            setProperty(
                10,
                new Variant(
                    Variant.TYPE_INT,
                    Integer.valueOf(1)));

            setProperty(
                1000,
                new Variant(
                    5,
                    Short.valueOf((short)1)));
        }
        catch (Throwable e)
        {
            // The original cause is not attached, so the failing property cannot be identified
            // from this exception.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
        }
    }
}
