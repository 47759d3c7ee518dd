/*
 * Wraps the HiveServer2 Thrift client so that each RPC first makes sure a browser-based SSO/SAML
 * login has produced a bearer token. Each overridden call locks the wrapper, runs doAuthentication
 * when m_authOnNextCall is set, trims headers with updateHeaders, then delegates to the parent.
 * doAuthentication clears the token headers, sends an empty OpenSession as a probe, and catches
 * the SSO redirect it provokes. It then sets the browser timeout and runs the browser workflow,
 * which installs the token and client-id headers. The login counters and flags are shared by all
 * calls, and a 401 seen during a retry either re-authenticates at once or defers it to the next
 * call.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.exceptions.TEHttpRetryException;
import com.wellerix.impala.hivecommon.exceptions.TEHttpSSORedirectException;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoResp;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpStatus;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TException;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.net.URI;
import java.net.URISyntaxException;

public class HS2SSOSAMLClientWrapper extends HS2ClientWrapper {
    public static final String AUTHORIZATION_KEY = "Authorization";
    public static final String BEARER = "Bearer ";
    /**
     * Cookie names the server may set. updateHeaders drops the token headers once either cookie
     * exists, and setTokenHeaders removes both whenever a new token is installed.
     */
    public static final String COOKIE_HEADER_HIVE = "hive.server2.auth";
    public static final String COOKIE_HEADER_IMPALA = "impala.auth";
    public static final String TOKEN_TYPE_BEARER = "Bearer ";
    /**
     * getTokenResponsePortHeader picks this name when the dev-header setting is on, and the next
     * constant otherwise.
     */
    public static final String SSO_DEV_TOKEN_RESPONSE_PORT = "X-Token-Response-Port";
    public static final String SSO_TOKEN_RESPONSE_PORT = "X-Hive-Token-Response-Port";
    /**
     * Divisor that turns System.nanoTime differences into milliseconds, e.g. 250,000,000 ns /
     * 1,000,000 = 250 ms.
     */
    private static final int NANOS_PER_MILLI = 1000000;
    /**
     * Holds the SSO URI, timeout, local port and received token for the browser login; created
     * once per wrapper and reused for every re-authentication.
     */
    private WebBrowserSSOSAMLClient m_browserClient = null;

    private ILogger m_logger;

    /**
     * Client id taken from the last redirect, sent next to the bearer token under the header name
     * from getClientIdentifierHeader.
     */
    private String m_clientIdentifier;

    /** Flag that indicates whether authentication should be attempted with the next service call */
    private boolean m_authOnNextCall = true;
    /**
     * Raised by each doAuthentication call and reset to 0 only after a browser workflow returns
     * without throwing. It is compared against m_ssoMaxConsecutiveAuthTries.
     */
    private int m_authTryConsecutiveCount = 0;
    /**
     * True until the first browser login finishes; while true, setBrowserTimeout subtracts the
     * probe's round-trip time from the configured browser timeout.
     */
    private boolean m_isFirstAuthCall = true;
    private HiveJDBCSettings m_settings;

    public HS2SSOSAMLClientWrapper(TProtocol protocol, ILogger in_logger,
            HiveJDBCSettings settings) throws ErrorException {
        super(protocol, in_logger, settings);
        LogUtilities.logFunctionEntrance(in_logger, protocol, in_logger, settings);
        m_logger = in_logger;
        m_settings = settings;
        // Built after super so it can use the stored settings and logger.
        m_browserClient = new WebBrowserSSOSAMLClient(m_settings, m_logger);
    }

    /**
     * Each RPC override below follows the same pattern. Under the object lock it authenticates if
     * flagged, calls updateHeaders, then delegates to the parent. Holding the lock across all
     * three steps stops two threads from starting two browser logins or mixing their header
     * changes on the shared transport.
     */
    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req)
            throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            // Runs after any authentication, so a cookie the server set during the probe or an
            // earlier call removes the token headers before this request is sent.
            updateHeaders();
            return super.CancelDelegationToken(req);
        }
    }

    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req)
            throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.CloseImpalaOperation(req);
        }
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.CloseOperation(req);
        }
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.CloseSession(req);
        }
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.ExecuteStatement(req);
        }
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.FetchResults(req);
        }
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetCatalogs(req);
        }
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetColumns(req);
        }
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req)
            throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetDelegationToken(req);
        }
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetFunctions(req);
        }
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetInfo(req);
        }
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req)
            throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetOperationStatus(req);
        }
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req)
            throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetResultSetMetadata(req);
        }
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetSchemas(req);
        }
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetTableTypes(req);
        }
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetTables(req);
        }
    }

    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.GetTypeInfo(req);
        }
    }

    /**
     * When authentication is pending, doAuthentication sends its own empty OpenSession probe
     * first, so the caller's request goes out as a second OpenSession that carries the new token
     * headers.
     */
    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException {
        LogUtilities.logFunctionEntrance(m_logger, req);
        synchronized (this) {
            if (this.m_authOnNextCall) {
                doAuthentication();
            }
            updateHeaders();
            return super.OpenSession(req);
        }
    }

    /**
     * Decides whether a failed HTTP request is retried. A null exception or missing HTTP settings
     * gives false, and non-401 errors keep the parent's decision. A 401 the parent will not retry
     * sets m_authOnNextCall and rethrows. A 401 the parent will retry runs a new browser login
     * first, so the retry carries a fresh token.
     */
    @Override
    protected boolean shouldReexecuteRequest(TEHttpRetryException e) throws TException {
        if (null == e || null == this.m_teHttpSettings) {
            return false;
        }
        boolean shouldReexecuteRequest = super.shouldReexecuteRequest(e);
        if (HttpStatus.SC_UNAUTHORIZED != e.errorCode) {
            return shouldReexecuteRequest;
        }
        if (!shouldReexecuteRequest) {
            this.m_authOnNextCall = true;
            throw e;
        }
        LogUtilities.logDebug("Retrying authentication due to 401 received.", this.m_logger);
        doAuthentication();
        return shouldReexecuteRequest;
    }

    /**
     * Login counting works like this. With a maximum of 3, the fourth consecutive call without a
     * successful browser workflow throws. A maximum of 0 turns the limit off.
     */
    private void doAuthentication() throws TException {
        this.m_authTryConsecutiveCount++;
        if (this.m_authTryConsecutiveCount > this.m_settings.m_ssoSamlSettings.m_ssoMaxConsecutiveAuthTries
                && 0 != this.m_settings.m_ssoSamlSettings.m_ssoMaxConsecutiveAuthTries) {
            throw new TTransportException("Maximum number of consecutive authentication tries exceeded.");
        }
        // Removes any old Authorization and client-id headers and advertises the browser client's
        // port, so the probe below goes out without a token.
        setTokenHeaders(null);
        // Empty request used only as a probe. The TEHttpSSORedirectException it provokes carries
        // the SSO URI and client id for the browser login.
        TOpenSessionReq req = new TOpenSessionReq();
        // Marks the start of the probe, whose duration setBrowserTimeout may subtract from the
        // browser time budget.
        long startTime = System.nanoTime();
        try {
            super.OpenSession(req);
        } catch (TEHttpSSORedirectException e) {
            // A false result means the probe alone used up the first login's timeout, so the
            // browser is never opened and an SSO response-timeout error is raised instead.
            if (setBrowserTimeout((System.nanoTime() - startTime) / NANOS_PER_MILLI)) {
                doBrowserAuthWorkflow(e);
                // Only this path resets the counter and clears both flags, so later calls skip
                // authentication until a 401 sets m_authOnNextCall again.
                this.m_authTryConsecutiveCount = 0;
                this.m_authOnNextCall = false;
                this.m_isFirstAuthCall = false;
                return;
            }

            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name());
            // The message is loaded into the current locale before it is wrapped, because
            // TTransportException is the only checked type callers of these RPCs receive.
            err.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
            throw new TTransportException(err);

        }
    }

    /**
     * Turns a redirect into installed token headers, or into a TTransportException on failure.
     */
    private void doBrowserAuthWorkflow(TEHttpSSORedirectException redirectException)
            throws TTransportException {
        // Stays null on every failure path, so the finally block restores the no-token state (port
        // header, no Authorization) instead of leaving a stale token.
        String token = null;
        try {
            parseSSORedirectException(redirectException);
            m_browserClient.doBrowserSSO();
            // A failed login that still got a response from the browser reports that response's
            // message. With no response at all, it is treated as a timeout.
            if (!m_browserClient.isSuccess()) {
                if (m_browserClient.hasResponse()) {
                    throw HiveJDBCCommonDriver.s_HiveMessages
                            .createGeneralException(
                                    HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(),
                                    m_browserClient.getMessage());
                }
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name());
            }
            token = getToken();
            LogUtilities.logDebug("Token retrieved from web client.", this.m_logger);

        } catch (ErrorException err) {
            err.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
            throw new TTransportException(err);
        } finally {
            // Runs on success and failure alike, so the headers always match the outcome of this
            // attempt.
            setTokenHeaders(token);
        }
    }

    private int getPort() {
        return m_browserClient.getPort();
    }

    /**
     * Records the client id from the redirect so it can be sent next to the bearer token. A
     * malformed or missing URI becomes an invalid-URL error, and in that case the browser is never opened.
     */
    private void parseSSORedirectException(TEHttpSSORedirectException redirectException)
            throws ErrorException {
        // The client id is stored before the URI is checked, so it is kept even when the URI turns
        // out to be invalid.
        this.m_clientIdentifier = redirectException.m_clientId;
        try {
            this.m_browserClient.setSSOUri(new URI(redirectException.m_uri));
        } catch (URISyntaxException | NullPointerException e) {
            throw HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.SSO_INVALID_URL_RECEIVED.name());
        }
    }

    /**
     * The header name comes from SSOSAMLTHttpClient based on the SSO settings, so this wrapper and
     * that client use the same key.
     */
    private String getClientIdentifierHeader() {
        return SSOSAMLTHttpClient.getClientIdentifierHeaderKey(m_settings.m_ssoSamlSettings);
    }

    private String getToken() {
        return this.m_browserClient.getToken();
    }

    private String getTokenResponsePortHeader() {
        return m_settings.m_ssoSamlSettings.m_ssoTestingUseDevHeaders
                ? SSO_DEV_TOKEN_RESPONSE_PORT
                : SSO_TOKEN_RESPONSE_PORT;
    }

    /**
     * Sets the browser timeout and returns false when no time is left. The full configured value
     * is used when it is 0, after the first login, or when the precedence flag is set. Otherwise
     * the probe time is subtracted, e.g. 120000 ms configured and 250 ms elapsed gives 119750 ms.
     * With 130000 ms elapsed, it returns false.
     */
    private boolean setBrowserTimeout(long elapsedMillis) {
        int timeoutMillis = m_settings.m_ssoSamlSettings.m_ssoBrowserTimeout;
        if (0 == timeoutMillis || !m_isFirstAuthCall
                || m_settings.m_ssoSamlSettings.m_ssoBrowserTimeoutPrecedence) {
            m_browserClient.setTimeout(timeoutMillis);
            return true;
        }
        if (elapsedMillis > timeoutMillis) {
            return false;
        }
        // The cast is reached only when elapsedMillis is at most timeoutMillis, an int, so it
        // cannot overflow.
        m_browserClient.setTimeout(timeoutMillis - ((int) elapsedMillis));
        return true;
    }

    /**
     * Switches the transport between two header states: waiting for a token (null or empty) or
     * carrying a token. It does nothing when the transport is not a TETHttpClient.
     */
    private void setTokenHeaders(String token) {
        if (getOutputProtocol().getTransport() instanceof TETHttpClient) {
            TETHttpClient transport = (TETHttpClient) getOutputProtocol().getTransport();
            if (null == token || token.isEmpty()) {
                LogUtilities.logTrace("Setting token response in header.", this.m_logger);
                transport.removeCustomHeader(AUTHORIZATION_KEY);
                // The port header is set while waiting for a token and removed once a token is
                // installed, so a request never carries both.
                transport.removeCustomHeader(getClientIdentifierHeader());
                transport.setCustomHeader(getTokenResponsePortHeader(),
                        String.valueOf(getPort()));
                return;
            }
            LogUtilities.logTrace("Setting authorization token in header.", this.m_logger);
            // The raw token is written to the log only when the debug setting is on. Otherwise
            // only the fact that a token was set is traced.
            if (m_settings.m_ssoSamlSettings.m_ssoLogSensitiveInfoForDebug) {
                LogUtilities.logTrace("Setting token: " + token, this.m_logger);
            }
            transport.setCustomHeader(AUTHORIZATION_KEY, BEARER + token);
            transport.setCustomHeader(getClientIdentifierHeader(), this.m_clientIdentifier);
            transport.removeCustomHeader(getTokenResponsePortHeader());
            // Drops both cookies so the following requests carry only the new token, not a cookie
            // from an earlier session.
            transport.removeCookie(COOKIE_HEADER_HIVE);
            transport.removeCookie(COOKIE_HEADER_IMPALA);
        }
    }

    /**
     * After the server has issued a session cookie, the Authorization and client-id headers are
     * removed. The token stays with the browser client, and the response-port header is left
     * unchanged.
     */
    private void updateHeaders() {
        if (getOutputProtocol().getTransport() instanceof TETHttpClient) {
            TETHttpClient transport = (TETHttpClient) getOutputProtocol().getTransport();
            if (null != transport.getCookie(COOKIE_HEADER_HIVE)
                    || null != transport.getCookie(COOKIE_HEADER_IMPALA)) {
                LogUtilities.logDebug(
                        "Removing unnecessary token headers since a cookie was acquired.",
                        this.m_logger);
                transport.removeCustomHeader(AUTHORIZATION_KEY);
                transport.removeCustomHeader(getClientIdentifierHeader());
            }
        }
    }
}
