package com.wellerix.impala.jdbc.core;

import com.wellerix.impala.dsi.core.interfaces.IDriver;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.support.IMessageSource;
import com.wellerix.impala.support.exceptions.ExceptionBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The base of the DSI driver: it holds the message source, the locale and the driver properties.
 * The subclass makes the connections and the driver log.
 */
public abstract class DSDriver implements IDriver
{
    /**
     * Builds the errors of the common messages (com/wellerix/impala/jdbc/exceptions/messages).
     */
    public static ExceptionBuilder s_CommonMessages =
        new ExceptionBuilder(DefaultMessageSource.COMMON_COMPONENT_ID);

    /**
     * The message source of the driver; components register their bundles in it.
     */
    protected IMessageSource m_msgSrc = new DefaultMessageSource();

    /**
     * The locale is the JVM default when this object is made, and nothing here changes it.
     */
    private Locale m_locale = Locale.getDefault();

    /**
     * The map is a HashMap, which is not thread-safe, so every access must go through the
     * synchronized getProperty and setProperty.
     */
    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    /**
     * @param componentName The name of the component the driver's messages belong to.
     */
    protected DSDriver(String componentName)
    {
    }

    @Override
    public IMessageSource getMessageSource()
    {
        return m_msgSrc;
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }

    @Override
    public synchronized Variant getProperty(int key)
    {
        // This returns null both for a key that was never set and for a key that was set to null.
        return m_properties.get(key);
    }

    @Override
    public synchronized void setProperty(int key, Variant value)
    {
        m_properties.put(key, value);
    }
}
