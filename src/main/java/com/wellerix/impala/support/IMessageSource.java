package com.wellerix.impala.support;

import java.util.Locale;

/**
 * Source of the localized message texts of the registered components.
 */
public interface IMessageSource
{
    /**
     * The params fill the key's pattern; the locale selects the bundle.
     */
    String loadMessage(Locale locale, int componentId, String key, String... params);

    void registerMessages(String bundleName, int componentId, String componentName);

    void setVendorName(String vendorName);
}
