package com.wellerix.impala.dsi.core.interfaces;

import com.wellerix.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The DSI connection.
 */
public interface IConnection
{
    /**
     * Connection property ids (Variant values, strings unless noted).
     */
    int PROP_DBMS_NAME = 1;

    int PROP_DBMS_VERSION = 2;

    int PROP_CURRENT_CATALOG = 3;

    int PROP_CURRENT_SCHEMA = 4;

    int PROP_USER_NAME = 5;

    /**
     * Opens the connection with the settings of the URL and the Properties.
     */
    void connect(ConnSettingRequestMap settings) throws ErrorException;

    IStatement createStatement() throws ErrorException;

    void disconnect() throws ErrorException;

    ILogger getConnectionLog();

    IWarningListener getWarningListener();

    void setWarningListener(IWarningListener warningListener);

    Variant getProperty(int key) throws ErrorException;

    void setProperty(int key, Variant value) throws ErrorException;
}
