/*
 * Turns a map of connection properties into the public fields that the transports, the session
 * client and the fetch code read, using a default wherever a key is absent. load copies the
 * properties into a case-insensitive map and checks the host. It then reads each value through the
 * typed helpers getString, getBoolean, getInt and getEnum, and passes the HTTP and browser sign-in
 * groups to loadHttpSettings and loadSSOSettings. Some reads depend on values read earlier in the
 * same call, so the order of statements inside load matters. Numbers that fail to parse and enum
 * ordinals out of range become CONN_INVALID_PROPERTY errors naming the key and value.
 */
package com.wellerix.impala.hivecommon;

import com.wellerix.impala.hivecommon.api.SSOSAMLSettings;
import com.wellerix.impala.hivecommon.api.TEHTTPSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.jdbc.common.SSLSettings;
import com.wellerix.impala.jdbc.rpc.HttpClientFactory;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of one connection, read from its connection properties (names in the README).
 */
public class HiveJDBCSettings
{
    /**
     * The prefix of the connection properties that are sent as HTTP headers.
     */
    private static final String HTTP_HEADER_PREFIX = "http.header.";

    public String m_host;

    /**
     * Used when the Port key is absent; a Port key also turns the ZooKeeper quorum into host:port.
     */
    public int m_port = 21050;

    /**
     * The current schema; sent at session start and updated by USE.
     */
    public String m_Schema = "default";

    public String m_catalog;

    /**
     * Read by ordinal in load; it sets the UID default, decides whether the 401 retry setting is
     * added, and chooses the client wrapper HS2Client builds.
     */
    public AuthMech m_authMech = AuthMech.NO_AUTHENTICATION;

    public String m_username;

    public String m_password;

    /**
     * Kept as the given text; load does not check it against a list of modes.
     */
    public String m_transportMode = "binary";

    public boolean m_useSSL;

    public SSLSettings m_sslSettings = new SSLSettings();

    /**
     * The path of the HTTP transport, without a leading slash.
     */
    public String m_httpPath = "cliservice";

    public HttpClientFactory.ProxySettings m_proxySettings = new HttpClientFactory.ProxySettings();

    public CustomNetworkHooksSettings m_customNetworkHooksSettings = new CustomNetworkHooksSettings();

    /**
     * The socket timeout in milliseconds, 0 for none.
     */
    public int m_timeout;

    /**
     * Rows asked per FetchResults request when the statement's own fetch size is not positive.
     */
    public int m_rowsFetchedPerBlock = 10000;

    /**
     * The server version (CLI_DBMS_VER), set once the session is open.
     */
    public String m_serverVersion;

    public PlatformVersionUtils m_platformVersionUtils = new PlatformVersionUtils();

    /**
     * The host of the Kerberos service principal; "_HOST" stands for m_host.
     */
    public String m_krbHostFQDN = "_HOST";

    public String m_krbServiceName = "impala";

    public String m_krbRealm;

    /**
     * How the Kerberos subject is obtained: 0 the caller's Subject, else a JAAS login from the
     * configuration; 1 a JAAS login from the configuration; 2 a login from the ticket cache.
     */
    public int m_krbAuthType;

    public String m_krbJAASConfigName = "Client";

    public String m_krbTicketCache;

    /**
     * Chosen by ordinal: 0 for a direct connection, 1 for ZooKeeper; any other number fails in
     * load.
     */
    public ServiceDiscoveryMode m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;

    public ZooKeeperSettings m_zookeeperSettings = new ZooKeeperSettings();

    public TEHTTPSettings m_thriftHTTPSettings = new TEHTTPSettings();

    public SSOSAMLSettings m_ssoSamlSettings = new SSOSAMLSettings();

    /**
     * The same object as m_ssoSamlSettings, under the name the browser clients use.
     */
    public SSOSAMLSettings m_ssoSettings = m_ssoSamlSettings;

    public OAuthSettings m_oAuthSettings = new OAuthSettings();

    public boolean m_stripCatalogName;

    public boolean m_useNativeQuery;

    public boolean m_optimizedInsert;

    public boolean m_disableTranslatedToOriginalQueryFallback;

    public boolean m_preparedStmtGetMetadataLimitZero;

    public boolean m_hiveAsyncQueryTest;

    public boolean m_trackCatalogFromQueries;

    public boolean m_cteQueryResultSet;

    /**
     * Upper-case statement prefixes that always return a result set.
     */
    public List<String> m_nonRowcountQueryPrefixes = new ArrayList<String>();

    public boolean m_setKeyValueQueryResultSet;

    /**
     * Defaults to true, unlike the other statement-behavior flags here, which start false.
     */
    public boolean m_unrecognizedStmtReturnsQueryResult = true;

    public boolean m_suppressWarningsAsDebugLog;

    public boolean m_isEnableLoggingInPerformanceCriticalPaths;

    public int m_maxNumMultiSocketFetchHandlers;

    public int m_maxNumMultiSocketFetchRowsetPerOperation;

    /**
     * Multi-socket fetch timeouts in milliseconds.
     */
    public int m_multiSocketFetchRowsetSemaphoreTimeout;

    /**
     * Stored as a long but read through getInt, so the property value must fit in an int; the
     * default is 30000 ms.
     */
    public long m_multiSocketFetchHandlerIdleTimeout;

    public long m_multiSocketFetchIdleHandlerSemaphoreTimeout;

    /**
     * When true, HS2Client.makeHS2Buffer wraps each fetched block in a MaterializedHS2Buffer.
     */
    public boolean m_useMaterializedResultSet;

    /**
     * The interval of the heartbeat of open operations in milliseconds, 0 for none.
     */
    public int m_heartBeatInterval;

    /**
     * Reads the settings from the connection properties; the keys are not case sensitive.
     *
     * @param in_properties The connection properties.
     * @throws ErrorException If a value is not valid or the host is missing.
     */
    public void load(Map<String, String> in_properties) throws ErrorException
    {
        // A TreeMap ordered by CASE_INSENSITIVE_ORDER makes every later lookup ignore case, so
        // host, HOST and Host find the same entry; of keys that differ only in case, one value
        // survives.
        Map<String, String> props = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        props.putAll(in_properties);

        m_host = props.get("Host");
        // Host is the one required property: an absent or empty Host stops the load before any
        // other property is read.
        if (null == m_host || m_host.isEmpty())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_MISSING_PROPERTY.name(), "Host");
        }
        m_port = getInt(props, "Port", m_port);
        m_Schema = getString(props, "Schema", m_Schema);
        // AuthMech=3 gives USER_NAME_AND_PASSWORD; AuthMech=6 is past the six constants and fails.
        m_authMech = getEnum(AuthMech.values(), props, "AuthMech", m_authMech);
        // UID is read after AuthMech because its default depends on it: "anonymous" for USER_NAME
        // (ordinal 2), null for every other mechanism.
        m_username = getString(props, "UID", (AuthMech.USER_NAME == m_authMech) ? "anonymous" : null);
        m_password = getString(props, "PWD", null);
        m_krbHostFQDN = getString(props, "KrbHostFQDN", m_krbHostFQDN);
        m_krbServiceName = getString(props, "KrbServiceName", m_krbServiceName);
        m_krbRealm = getString(props, "KrbRealm", null);
        m_krbAuthType = getInt(props, "KrbAuthType", 0);
        m_krbJAASConfigName = getString(props, "KrbJAASConfigName", m_krbJAASConfigName);
        m_krbTicketCache = getString(props, "KrbTicketCache", null);
        m_transportMode = getString(props, "TransportMode", m_transportMode);
        m_useSSL = getBoolean(props, "SSL", m_useSSL);
        m_sslSettings.m_sslKeyStore = getString(props, "SSLKeyStore", null);
        m_sslSettings.m_sslKeyStorePwd = getString(props, "SSLKeyStorePwd", null);
        m_sslSettings.m_sslTrustStore = getString(props, "SSLTrustStore", null);
        m_sslSettings.m_sslTrustStorePwd = getString(props, "SSLTrustStorePwd", null);
        m_sslSettings.m_allowSelfSigned = getBoolean(props, "AllowSelfSigned", false);
        m_sslSettings.m_certNamesMismatch = getBoolean(props, "CertNamesMismatch", false);
        m_sslSettings.m_hostNameInSAN = getBoolean(props, "HostNameInSAN", false);
        // Leading slashes are stripped, so "/cliservice" and "//cliservice" both become
        // "cliservice"; inner slashes stay.
        m_httpPath = getString(props, "httpPath", m_httpPath).replaceFirst("^/+", "");
        m_proxySettings.m_proxyHost = getString(props, "ProxyHost", null);
        // The proxy ports default to 8080 and 1080 even when no proxy host is given.
        m_proxySettings.m_proxyPort = getInt(props, "ProxyPort", 8080);
        m_proxySettings.m_socksProxyHost = getString(props, "SocksProxyHost", null);
        m_proxySettings.m_socksProxyPort = getInt(props, "SocksProxyPort", 1080);
        // Must run after AuthMech is read, since loadHttpSettings adds the 401 retry setting only
        // for SAML.
        loadHttpSettings(props);
        loadSSOSettings(props);
        // SocketTimeout is given in seconds and stored in milliseconds: 30 becomes 30000, and 0
        // stays 0.
        m_timeout = getInt(props, "SocketTimeout", 0) * 1000;
        m_rowsFetchedPerBlock = getInt(props, "RowsFetchedPerBlock", m_rowsFetchedPerBlock);
        m_serviceDiscoveryMode = getEnum(
            ServiceDiscoveryMode.values(), props, "ServiceDiscoveryMode", m_serviceDiscoveryMode);
        // Must follow the Host and Port reads. With Host=zk1 and Port=2181 the quorum is
        // "zk1:2181"; without a Port key it is the Host text unchanged.
        m_zookeeperSettings.m_zkQuorum = props.containsKey("Port") ? m_host + ":" + m_port : m_host;
        m_zookeeperSettings.m_zkNamespace = getString(props, "ZooKeeperNameSpace", "hiveserver2");
        m_zookeeperSettings.m_zkTestingEnabled = getBoolean(props, "ZooKeeperTestingEnabled", false);
        m_stripCatalogName = getBoolean(props, "StripCatalogName", m_stripCatalogName);
        m_useNativeQuery = getBoolean(props, "UseNativeQuery", m_useNativeQuery);
        m_optimizedInsert = getBoolean(props, "OptimizedInsert", m_optimizedInsert);
        m_disableTranslatedToOriginalQueryFallback = getBoolean(
            props, "DisableTranslatedToOriginalQueryFallback", m_disableTranslatedToOriginalQueryFallback);
        m_preparedStmtGetMetadataLimitZero = getBoolean(
            props, "PreparedStmtGetMetadataLimitZero", m_preparedStmtGetMetadataLimitZero);
        m_hiveAsyncQueryTest = getBoolean(props, "HiveAsyncQueryTest", m_hiveAsyncQueryTest);
        m_trackCatalogFromQueries = getBoolean(props, "TrackCatalogFromQueries", m_trackCatalogFromQueries);
        m_cteQueryResultSet = getBoolean(props, "CteQueryResultSet", m_cteQueryResultSet);
        // Splits on commas, trims each part, upper-cases it with the English locale and skips
        // blanks, so " show, describe,," gives SHOW and DESCRIBE; entries are added to whatever
        // the list already holds.
        for (String prefix : getString(props, "NonRowcountQueryPrefixes", "").split(","))
        {
            if (!prefix.trim().isEmpty())
            {
                m_nonRowcountQueryPrefixes.add(prefix.trim().toUpperCase(Locale.ENGLISH));
            }
        }
        m_setKeyValueQueryResultSet = getBoolean(props, "SetKeyValueQueryResultSet", m_setKeyValueQueryResultSet);
        m_unrecognizedStmtReturnsQueryResult = getBoolean(
            props, "UnrecognizedStmtReturnsQueryResult", m_unrecognizedStmtReturnsQueryResult);
        m_suppressWarningsAsDebugLog = getBoolean(props, "SuppressWarningsAsDebugLog", m_suppressWarningsAsDebugLog);
        m_isEnableLoggingInPerformanceCriticalPaths = getBoolean(
            props, "EnableLoggingInPerformanceCriticalPaths", m_isEnableLoggingInPerformanceCriticalPaths);
        // The multi-socket defaults are 0 handlers, 4 rowsets per operation, a rowset timeout of
        // 0, 30000 ms handler idle time and a 1000 ms idle handler wait; all are taken as given,
        // with no seconds conversion.
        m_maxNumMultiSocketFetchHandlers = getInt(props, "MaxNumMultiSocketFetchHandlers", 0);
        m_maxNumMultiSocketFetchRowsetPerOperation = getInt(props, "MaxNumMultiSocketFetchRowsetPerOperation", 4);
        m_multiSocketFetchRowsetSemaphoreTimeout = getInt(props, "MultiSocketFetchRowsetSemaphoreTimeout", 0);
        m_multiSocketFetchHandlerIdleTimeout = getInt(props, "MultiSocketFetchHandlerIdleTimeout", 30000);
        m_multiSocketFetchIdleHandlerSemaphoreTimeout = getInt(
            props, "MultiSocketFetchIdleHandlerSemaphoreTimeout", 1000);
        m_useMaterializedResultSet = getBoolean(props, "UseMaterializedResultSet", false);
        // A HeartBeatInterval of 0, the default, or a negative value makes HS2Client start no
        // heartbeat thread.
        m_heartBeatInterval = getInt(props, "HeartBeatInterval", 0);
    }

    /**
     * Reads the HTTP transport options: custom headers, one retry setting per retry type, the
     * error emulation table and the zero-row test switches.
     */
    private void loadHttpSettings(Map<String, String> props) throws ErrorException
    {
        m_thriftHTTPSettings.m_userAgentEntry = getString(props, "UserAgentEntry", null);
        for (Map.Entry<String, String> prop : props.entrySet())
        {
            // regionMatches with ignoreCase compares only the prefix, so the key
            // "HTTP.HEADER.X-Trace" adds the header "X-Trace" with its value; the header name
            // keeps the casing of the key.
            if (prop.getKey().regionMatches(true, 0, HTTP_HEADER_PREFIX, 0, HTTP_HEADER_PREFIX.length()))
            {
                m_thriftHTTPSettings.addCustomHeader(
                    prop.getKey().substring(HTTP_HEADER_PREFIX.length()), prop.getValue());
            }
        }
        // Each HttpRetryType gives one setting from its key; for example RateLimitRetry enables
        // the 429 retry (default true) and RateLimitRetryTimeout limits it (default 30 seconds).
        // Non-SAML connections get two settings, SAML connections three.
        for (HttpRetrySettings.HttpRetryType type : HttpRetrySettings.HttpRetryType.values())
        {
            if (HttpRetrySettings.HttpRetryType.UNAUTHORIZED == type && AuthMech.SAML_2_0 != m_authMech)
            {
                continue; // Only SAML SSO signs in again after a 401.
            }
            m_thriftHTTPSettings.m_httpRetrySettingsList.add(new HttpRetrySettings(type,
                getBoolean(props, type.m_httpRetryTypeKey, true),
                getInt(props, type.m_httpRetryTypeKey + "Timeout", 30)));
        }
        // API:status:count[:retryAfter], comma-separated.
        for (String entry : getString(props, "HttpErrorEmulation", "").split(","))
        {
            String[] parts = entry.trim().split(":");
            try
            {
                // For "ExecuteStatement:503:2:5" the map gets ExecuteStatement with code 503,
                // count 2 and Retry-After 5; without the fourth part Retry-After is -1. A blank
                // entry, as from an absent property, has an empty first part and is skipped.
                if (!parts[0].isEmpty())
                {
                    m_thriftHTTPSettings.m_httpErrorEmulationSettingsMap.put(parts[0], new HttpErrorEmulationSettings(
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        (3 < parts.length) ? Integer.parseInt(parts[3]) : -1));
                }
            }
            catch (RuntimeException e)
            {
                // A missing part (index out of bounds) and a non-number (NumberFormatException)
                // are both RuntimeExceptions, and either one reports the whole entry as invalid.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_INVALID_PROPERTY.name(), "HttpErrorEmulation", entry);
            }
        }
        m_thriftHTTPSettings.m_enableZeroRowsTesting = getBoolean(props, "EnableZeroRowsTesting", false);
        m_thriftHTTPSettings.m_emulateZeroRowBlocks = getInt(props, "EmulateZeroRowBlocks", 0);
    }

    /**
     * Fills the SAML browser settings and the OAuth settings. SSOWebServerTimeout is converted
     * from seconds to milliseconds (120 becomes 120000), while OAuthWebServerTimeout stays in
     * seconds.
     */
    private void loadSSOSettings(Map<String, String> props) throws ErrorException
    {
        m_ssoSamlSettings.m_ssoLocalPort = getInt(props, "SSOWebServerPort", 0);
        m_ssoSamlSettings.m_ssoBrowserTimeout = getInt(props, "SSOWebServerTimeout", 120) * 1000;
        m_ssoSamlSettings.m_ssoBrowserTimeoutPrecedence = getBoolean(props, "SSOWebServerTimeoutPrecedence", false);
        m_ssoSamlSettings.m_ssoMaxConsecutiveAuthTries = getInt(props, "SSOMaxConsecutiveAuthTries", 0);
        m_ssoSamlSettings.m_ssoTestingUseDevHeaders = getBoolean(props, "SSOTestingUseDevHeaders", false);
        m_ssoSamlSettings.m_ssoLogSensitiveInfoForDebug = getBoolean(props, "SSOLogSensitiveInfoForDebug", false);
        m_oAuthSettings.OAuthWebServerTimeout = getInt(props, "OAuthWebServerTimeout", 120);
        m_oAuthSettings.OAuthWebServerTimeoutTakesPrecedence = getBoolean(
            props, "OAuthWebServerTimeoutTakesPrecedence", false);
        m_oAuthSettings.m_authorizationURL = getString(props, "OAuthAuthorizationURL", null);
        m_oAuthSettings.m_tokenURL = getString(props, "OAuthTokenURL", null);
        m_oAuthSettings.m_clientId = getString(props, "OAuthClientId", null);
        m_oAuthSettings.m_clientSecret = getString(props, "OAuthClientSecret", null);
        m_oAuthSettings.m_scope = getString(props, "OAuthScope", null);
    }

    /**
     * Returns the value as given, without trimming; only an absent key gets the default, so an
     * empty value stays empty.
     */
    private static String getString(Map<String, String> props, String key, String defaultValue)
    {
        String value = props.get(key);
        return (null == value) ? defaultValue : value;
    }

    /**
     * True only for "1" or "true" in any case after trimming; "yes", "on" or "0" read as false,
     * and an absent key gives the default.
     */
    private static boolean getBoolean(Map<String, String> props, String key, boolean defaultValue)
    {
        String value = props.get(key);
        return (null == value) ? defaultValue : ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    /**
     * Parses the trimmed value in base 10, so " 443 " gives 443; "abc", or a value past the int
     * range, throws CONN_INVALID_PROPERTY with the key and the raw value.
     */
    private static int getInt(Map<String, String> props, String key, int defaultValue) throws ErrorException
    {
        String value = props.get(key);
        try
        {
            return (null == value) ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_INVALID_PROPERTY.name(), key, value);
        }
    }

    /**
     * Maps a numeric property to the constant at that ordinal. An absent key gives the default; a
     * present value must parse and lie between 0 and values.length - 1.
     */
    private static <E> E getEnum(E[] values, Map<String, String> props, String key, E defaultValue)
        throws ErrorException
    {
        if (!props.containsKey(key))
        {
            return defaultValue;
        }
        // The -1 default is never returned here because the key is known to be present, so getInt
        // either parses the value or throws.
        int index = getInt(props, key, -1);
        if (index < 0 || index >= values.length)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_INVALID_PROPERTY.name(), key, props.get(key));
        }
        return values[index];
    }

    /**
     * Decisions that depend on the server platform and version.
     */
    public static class PlatformVersionUtils
    {
        /**
         * Returns false for every server version.
         */
        public boolean needsInsertOptimization(String serverVersion)
        {
            return false;
        }

        public String getDriverNamePrefix()
        {
            return "Impala";
        }
    }

    /**
     * The address the transports connect to (the host, as the driver has no DNS hooks).
     */
    public static class CustomNetworkHooksSettings
    {
        public String m_resolvedHost;
    }

    /**
     * The OAuth 2.0 settings (AuthMech 5): the authorization code flow in the browser.
     */
    public static class OAuthSettings
    {
        /**
         * The browser wait in seconds, used instead of SSOWebServerTimeout when it takes precedence.
         */
        public int OAuthWebServerTimeout;

        public boolean OAuthWebServerTimeoutTakesPrecedence;

        public String m_authorizationURL;

        public String m_tokenURL;

        public String m_clientId;

        public String m_clientSecret;

        public String m_scope;
    }

    /**
     * The ZooKeeper service discovery settings.
     */
    public static class ZooKeeperSettings
    {
        /**
         * The ensemble, host:port[,host:port]..., from the host list of the URL.
         */
        public String m_zkQuorum;

        public String m_zkNamespace;

        public boolean m_zkTestingEnabled;
    }
}
