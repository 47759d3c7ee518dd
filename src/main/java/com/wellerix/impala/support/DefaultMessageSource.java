/*
 * Looks up message texts in resource bundles registered per numeric component and formats them
 * with their parameters, prefixed by vendor and component tags. Registrations live in static maps
 * under one lock, so every instance, the shared default included, sees the same bundles. A lookup
 * tries the component's own bundles first, then all others, and falls back to the bare key and
 * parameters when no bundle has the key.
 */
package com.wellerix.impala.support;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message source: texts come from the ".properties" bundles registered per component (key =
 * message key, value = a MessageFormat pattern). Registrations are shared by every instance, so a
 * key is found whichever source loads it; a key missing from its component's bundles is looked up
 * in the other bundles.
 */
public class DefaultMessageSource implements IMessageSource
{
    /**
     * Component of the JDBC layer messages (JDBCMessageKey).
     */
    public static final int JDBC_COMPONENT_ID = 1;

    /**
     * Component of the common messages (CommonJDBCMessageKey, DSDriver.s_CommonMessages).
     */
    public static final int COMMON_COMPONENT_ID = 2;

    private static final Map<Integer, List<String>> s_bundles = new LinkedHashMap<Integer, List<String>>();

    private static final Map<Integer, String> s_componentNames = new LinkedHashMap<Integer, String>();

    /**
     * Volatile so a vendor name set on one thread is seen by loadMessage on other threads without
     * taking the lock.
     */
    private static volatile String s_vendorName;

    /**
     * Declared after the maps because static initializers run in text order, and the static block
     * below registers into those maps through this instance.
     */
    private static final DefaultMessageSource s_default = new DefaultMessageSource();

    static
    {
        s_default.registerMessages("com.wellerix.impala.exceptions.messages", JDBC_COMPONENT_ID, "JDBC");
        s_default.registerMessages(
            "com.wellerix.impala.jdbc.exceptions.messages", COMMON_COMPONENT_ID, "JDBC");
    }

    public static DefaultMessageSource getDefault()
    {
        return s_default;
    }

    @Override
    public void registerMessages(String bundleName, int componentId, String componentName)
    {
        // One lock on s_bundles guards both maps, so a lookup never sees a bundle list without its
        // component name.
        synchronized (s_bundles)
        {
            List<String> names = s_bundles.get(componentId);
            if (null == names)
            {
                names = new ArrayList<String>();
                s_bundles.put(componentId, names);
            }
            if (!names.contains(bundleName))
            {
                names.add(bundleName);
            }
            // A later registration for the same component replaces the name shown in the prefix;
            // components 1 and 2 both show as JDBC.
            s_componentNames.put(componentId, componentName);
        }
    }

    @Override
    public void setVendorName(String vendorName)
    {
        s_vendorName = vendorName;
    }

    @Override
    public String loadMessage(Locale locale, int componentId, String key, String... params)
    {
        Locale loc = (null == locale) ? Locale.getDefault() : locale;
        String pattern;
        String component;
        synchronized (s_bundles)
        {
            // The component's own bundles come first, then every registered list, so its own texts
            // win while a key from another component is still found.
            List<String> names = new ArrayList<String>();
            if (s_bundles.containsKey(componentId))
            {
                names.addAll(s_bundles.get(componentId));
            }
            for (List<String> other : s_bundles.values())
            {
                names.addAll(other);
            }
            pattern = find(names, key, loc);
            component = s_componentNames.get(componentId);
        }
        String text;
        if (null == pattern)
        {
            StringBuilder sb = new StringBuilder(key);
            for (int i = 0; null != params && i < params.length; i++)
            {
                // Without a pattern the text is the key plus parameters: key X with params a, b
                // gives "X: a, b".
                sb.append(0 == i ? ": " : ", ").append(params[i]);
            }
            text = sb.toString();
        }
        else
        {
            // MessageFormat fills {0}, {1} and so on from params; a single quote in a pattern acts
            // as an escape character.
            text = new MessageFormat(pattern, loc).format(null == params ? new Object[0] : params);
        }
        StringBuilder prefix = new StringBuilder();
        if (null != s_vendorName)
        {
            prefix.append('[').append(s_vendorName).append(']');
        }
        if (null != component)
        {
            prefix.append('[').append(component).append(']');
        }
        // With vendor V and component JDBC the result is "[V][JDBC] text"; with neither set, the
        // bare text.
        return (0 == prefix.length()) ? text : prefix.append(' ').append(text).toString();
    }

    private static String find(List<String> bundleNames, String key, Locale locale)
    {
        for (String name : bundleNames)
        {
            try
            {
                // A bundle that cannot be found throws MissingResourceException and is skipped;
                // the first bundle that contains the key wins.
                ResourceBundle bundle = ResourceBundle.getBundle(
                    name, locale, DefaultMessageSource.class.getClassLoader());
                if (bundle.containsKey(key))
                {
                    return bundle.getString(key);
                }
            }
            catch (MissingResourceException e)
            {
                // Not available; try the next bundle.
            }
        }
        return null;
    }
}
