/*
 * Holds the mutable HTTP settings one connection shares between its client wrappers and HTTP
 * transports. Most members are public fields that callers read and write directly, such as flags
 * set while a transport is created, retry and error emulation settings, and counters. The custom
 * header map has accessors synchronized on this object.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HttpErrorEmulationSettings;
import com.wellerix.impala.hivecommon.HttpRetrySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP transport settings of one connection, shared by its client wrappers and HTTP
 * transports.
 */
public class TEHTTPSettings
{
    public String m_currentAPICall;

    public String m_currentQuery;

    public String m_userAgentEntry;

    public boolean m_retrieveErrorFromBody;

    /**
     * Set to true by the client factory when the mechanism is OAuth 2.0.
     */
    public boolean m_isOAuth;

    /**
     * Set by the client factory, true only for SAML 2.0; it also chooses the SSO transport class.
     */
    public boolean m_throwDifferentExceptionOnRedirect;

    public List<HttpRetrySettings> m_httpRetrySettingsList = new ArrayList<HttpRetrySettings>();

    public Map<String, HttpErrorEmulationSettings> m_httpErrorEmulationSettingsMap =
        new HashMap<String, HttpErrorEmulationSettings>();

    public HttpErrorEmulationSettings m_currentHttpErrorEmulationSettings;

    public boolean m_enableZeroRowsTesting;

    public int m_emulateZeroRowBlocks;

    public int m_resultSetBlocksFetched;

    /**
     * Null until the first addCustomHeader or setCustomHeaders call.
     */
    private Map<String, String> m_customHeaders;

    public synchronized Map<String, String> getCustomHeaders()
    {
        // Returns the stored map itself, not a copy.
        return m_customHeaders;
    }

    public synchronized void setCustomHeaders(Map<String, String> headers)
    {
        m_customHeaders = headers;
    }

    public synchronized void addCustomHeader(String key, String value)
    {
        if (null == m_customHeaders)
        {
            // Created on first use, so headers can be added without setting a map first.
            m_customHeaders = new HashMap<String, String>();
        }
        // A header that is added again replaces the earlier value; for example, a second transport
        // for the same connection replaces the Authorization header.
        m_customHeaders.put(key, value);
    }

    public synchronized String removeCustomHeader(String key)
    {
        // Returns null when no map exists or the key is absent.
        return (null == m_customHeaders) ? null : m_customHeaders.remove(key);
    }
}
