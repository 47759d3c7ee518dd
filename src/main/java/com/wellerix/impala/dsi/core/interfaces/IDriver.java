package com.wellerix.impala.dsi.core.interfaces;

import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IMessageSource;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.Locale;

/**
 * The DSI driver: the root object that makes connections.
 */
public interface IDriver
{
    /**
     * Driver property ids (Variant values).
     */
    int PROP_DRIVER_NAME = 3;

    int PROP_DRIVER_VERSION = 5;

    IConnection createConnection() throws ErrorException;

    ILogger getDriverLog();

    IMessageSource getMessageSource();

    Locale getLocale();

    /**
     * Unlike the connection's getProperty, this declares no checked exception.
     */
    Variant getProperty(int key);

    void setProperty(int key, Variant value) throws ErrorException;
}
