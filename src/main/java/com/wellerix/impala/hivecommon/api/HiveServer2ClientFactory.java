/*
 * Builds a connection to the server in two steps. createTransport checks the transport mode and
 * authentication mechanism, then either opens a socket (plain, SASL PLAIN or Kerberos GSSAPI) or
 * configures an HTTP transport with the right Authorization header. newClient wraps that transport
 * in a binary Thrift protocol and constructs the client. Both steps write into the shared settings
 * object: createTransport sets m_resolvedHost, and createHttpTransport sets flags and headers on
 * settings.m_thriftHTTPSettings. newClient calls createTransport again after an OAuth token
 * expiry, so a second transport for the same settings overwrites the header the first one stored.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.AuthMech;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.exceptions.TETokenExpirationException;
import com.wellerix.impala.jdbc.common.CommonUtils;
import com.wellerix.impala.jdbc.http.extention.ExtendedHttpClient;
import com.wellerix.impala.jdbc.rpc.HttpClientFactory;
import com.wellerix.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.wellerix.impala.jdbc42.internal.apache.http.impl.client.BasicCookieStore;
import com.wellerix.impala.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IMessageSource;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;

/**
 * Creates HiveServer2 clients: a transport to the server, then a client with an open session.
 */
public abstract class HiveServer2ClientFactory implements IHiveClientFactory
{
    /**
     * @return A client with a session over the open transport: a multi-socket fetch client when the
     *         settings give fetch handlers. If the server says that the OAuth token has expired, the
     *         cached token is dropped and the session is opened once more over a new transport,
     *         with a token from a new sign-in.
     */
    static IHiveClient<?> newClient(
        HiveJDBCSettings settings,
        TTransport transport,
        ILogger log,
        IWarningListener warningListener) throws ErrorException
    {
        // The loop runs at most twice. The first pass has retry true, and a caught token expiry
        // lets the loop go round again with retry false, so a second failure of any kind is
        // rethrown.
        for (boolean retry = true; ; retry = false)
        {
            try
            {
                // A positive m_maxNumMultiSocketFetchHandlers selects the multi-socket client;
                // zero or a negative value gives HS2Client. Each pass wraps the current transport
                // in a new TBinaryProtocol, so the retry uses the transport created in the catch
                // block.
                return (0 < settings.m_maxNumMultiSocketFetchHandlers)
                    ? new HS2MultiSocketFetchClient(settings, new TBinaryProtocol(transport), log, warningListener)
                    : new HS2Client(settings, new TBinaryProtocol(transport), log, warningListener);
            }
            catch (ErrorException e)
            {
                // Starts from the caught exception itself so that a TETokenExpirationException at
                // any depth is found.
                Throwable cause = e;
                // Walks the cause chain until it finds the expiry or runs off the end. For
                // example, an ErrorException that wraps a transport exception, which in turn wraps
                // the expiry, stops on the third link; with no expiry in the chain, cause ends up
                // null.
                while (null != cause && !(cause instanceof TETokenExpirationException))
                {
                    cause = cause.getCause();
                }
                // Rethrows the original exception, not the cause found, so the caller sees the
                // same error as without the retry.
                if (!retry || null == cause)
                {
                    throw e;
                }
                // The cached token must be dropped before the new transport is made, because
                // createHttpTransport asks getAccessToken for a token again and would otherwise
                // get the same expired token from the cache. Without a password there is no cache,
                // and the browser sign-in runs anyway.
                OAuthTokenProvider.dropAccessToken(settings, log);
                // newClient has no message source or locale parameters, so both are taken from the
                // warning listener for the new transport.
                transport = createTransport(
                    settings, warningListener.getMessageSource(), warningListener.getLocale(), log);
            }
        }
    }

    /**
     * Opens a transport to settings.m_host:m_port: over a socket (plain or SSL) a plain transport
     * for no authentication, SASL GSSAPI for Kerberos and SASL PLAIN for the user name mechanisms;
     * or HTTP (plain or SSL) with Basic authentication for the user name mechanisms, browser SAML
     * SSO (the client wrapper signs in) or an OAuth 2.0 Bearer token.
     *
     * @return The open transport.
     * @throws ErrorException If the server cannot be reached or the sign-in fails.
     */
    static TTransport createTransport(
        HiveJDBCSettings settings,
        IMessageSource messageSource,
        Locale locale,
        ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, settings.m_host, settings.m_port, settings.m_authMech);
        // The mode is compared ignoring case. Any value other than http or binary, including null,
        // fails the check below.
        boolean http = "http".equalsIgnoreCase(settings.m_transportMode);
        // The accepted combinations are NO_AUTHENTICATION, USER_NAME and USER_NAME_AND_PASSWORD in
        // either mode, plus SAML_2_0 and OAUTH_2 over http and SASL_KERBEROS over binary. For
        // example, binary with OAUTH_2 is none of the first three, and with http false the inner
        // test SASL_KERBEROS != OAUTH_2 is true, so it is rejected.
        if ((!http && !"binary".equalsIgnoreCase(settings.m_transportMode))
            || (AuthMech.NO_AUTHENTICATION != settings.m_authMech && AuthMech.USER_NAME != settings.m_authMech
                && AuthMech.USER_NAME_AND_PASSWORD != settings.m_authMech
                && (http ? AuthMech.SAML_2_0 != settings.m_authMech && AuthMech.OAUTH_2 != settings.m_authMech
                    : AuthMech.SASL_KERBEROS != settings.m_authMech)))
        {
            // SQLSTATE 0A000 is the standard class for a feature that is not supported. The
            // message names the mechanism by its ordinal.
            throw HiveJDBCCommonDriver.s_HiveMessages.createException(
                "0A000",
                HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(),
                "TransportMode " + settings.m_transportMode + ", AuthMech " + settings.m_authMech.ordinal()
                    + " is not supported.");
        }
        // Records the configured host as the resolved host before any connection is attempted.
        settings.m_customNetworkHooksSettings.m_resolvedHost = settings.m_host;
        final String user = settings.m_username;
        // A password is sent only for USER_NAME_AND_PASSWORD with a non-null password. USER_NAME
        // and every other case send the empty string both in the SASL PLAIN callback and in the
        // Basic header.
        final String password = (AuthMech.USER_NAME_AND_PASSWORD == settings.m_authMech && null != settings.m_password)
            ? settings.m_password : "";
        if (http)
        {
            // The HTTP path returns before any socket is made. The HTTP transport is configured
            // here but not opened.
            return createHttpTransport(settings, user, password, log);
        }
        TSocket socket;
        try
        {
            if (settings.m_useSSL)
            {
                // The SSL socket comes from the transport factory, built from the connection's SSL
                // settings.
                socket = TETSSLTransportFactory.getClientSocket(
                    settings, CommonUtils.createSSLTransportParams(settings.m_sslSettings), null, log);
            }
            else
            {
                // m_timeout is passed as the socket timeout, and the plain socket needs this
                // explicit open() before it can be used.
                socket = new TSocket(settings.m_host, settings.m_port, settings.m_timeout);
                socket.open();
            }
        }
        catch (TTransportException e)
        {
            // A connection failure in either branch becomes SQLSTATE 08001, which names the host
            // and port, and keeps the Thrift exception as its cause.
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createException(
                "08001",
                HiveJDBCMessageKey.CONN_THRIFT_COULD_NOT_CONNECT.name(),
                settings.m_host,
                String.valueOf(settings.m_port));
            ex.initCause(e);
            throw ex;
        }
        if (AuthMech.NO_AUTHENTICATION == settings.m_authMech)
        {
            // With no authentication the bare socket is the transport.
            return socket;
        }
        if (AuthMech.SASL_KERBEROS == settings.m_authMech)
        {
            // The Kerberos method closes the socket itself when it fails.
            return createKerberosTransport(settings, socket, messageSource, locale, log);
        }
        try
        {
            // SASL PLAIN with no authorization id, no protocol name and the connection host as
            // server name, over the already open socket. The callback handler fills in the
            // captured user and password and ignores other callback types.
            TTransport transport = new TSaslClientTransport(
                "PLAIN", null, null, settings.m_host, new HashMap<String, String>(), new CallbackHandler()
                {
                    @Override
                    public void handle(Callback[] callbacks)
                    {
                        for (Callback callback : callbacks)
                        {
                            if (callback instanceof NameCallback)
                            {
                                ((NameCallback) callback).setName(user);
                            }
                            else if (callback instanceof PasswordCallback)
                            {
                                ((PasswordCallback) callback).setPassword(password.toCharArray());
                            }
                        }
                    }
                }, socket);
            // open() runs the SASL handshake, which is where a wrong user name or password fails.
            transport.open();
            return transport;
        }
        catch (Exception e)
        {
            // Any failure, including a runtime one, closes the socket so it is not left open, then
            // is reported as SQLSTATE 28000 with the underlying message.
            socket.close();
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createException(
                "28000", HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * @return An HTTP transport to settings.m_httpPath that keeps the server's cookies; it
     *         connects on the first call.
     */
    private static TTransport createHttpTransport(
        HiveJDBCSettings settings,
        String user,
        String password,
        ILogger log) throws ErrorException
    {
        // With SSL the builder comes from the SSL transport factory; without SSL it comes from the
        // plain HTTP factory, which is also given the proxy settings.
        HttpClientBuilder builder = settings.m_useSSL
            ? TETSSLTransportFactory.getHttpsClient(
                settings, CommonUtils.createSSLTransportParams(settings.m_sslSettings), null, null, log)
            : HttpClientFactory.createHttpClientBuilder(null, null, null, false, settings.m_proxySettings, log);
        // For OAuth the token is fetched here, which can mean a browser sign-in before any request
        // to the server. The Bearer header and the m_isOAuth flag are stored in the shared HTTP
        // settings that are handed to the transport below.
        if (AuthMech.OAUTH_2 == settings.m_authMech)
        {
            settings.m_thriftHTTPSettings.m_isOAuth = true;
            settings.m_thriftHTTPSettings.addCustomHeader(HS2SSOSAMLClientWrapper.AUTHORIZATION_KEY,
                HS2SSOSAMLClientWrapper.BEARER + OAuthTokenProvider.getAccessToken(settings, log));
        }
        else if (AuthMech.NO_AUTHENTICATION != settings.m_authMech && AuthMech.SAML_2_0 != settings.m_authMech)
        {
            // Basic credentials are user:password in UTF-8, Base64-encoded; for example, user u
            // with password p gives "Basic dTpw". NO_AUTHENTICATION and SAML_2_0 get no header
            // from this method.
            settings.m_thriftHTTPSettings.addCustomHeader(HS2SSOSAMLClientWrapper.AUTHORIZATION_KEY,
                "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // One cookie store is shared by the HTTP client and the transport, so cookies the server
        // sets are kept across requests.
        CookieStore cookies = new BasicCookieStore();
        String url = (settings.m_useSSL ? "https://" : "http://") + settings.m_host + ":" + settings.m_port + "/"
            + settings.m_httpPath;
        try
        {
            ExtendedHttpClient client = new ExtendedHttpClient(builder.setDefaultCookieStore(cookies).build());
            // The flag is true only for SAML_2_0. It also picks the SSO transport class below, and
            // it stays set in the shared settings for later readers.
            settings.m_thriftHTTPSettings.m_throwDifferentExceptionOnRedirect = AuthMech.SAML_2_0 == settings.m_authMech;
            TETHttpClient transport = settings.m_thriftHTTPSettings.m_throwDifferentExceptionOnRedirect
                ? new SSOSAMLTHttpClient(url, client, settings.m_thriftHTTPSettings, settings.m_ssoSamlSettings, cookies, log)
                : new TETHttpClient(url, client, settings.m_thriftHTTPSettings, cookies, log);
            // The same m_timeout is used as both the connect and the read timeout.
            transport.setConnectTimeout(settings.m_timeout);
            transport.setReadTimeout(settings.m_timeout);
            return transport;
        }
        catch (TTransportException e)
        {
            // A TTransportException thrown while the transport is set up is reported as SQLSTATE
            // 08001 with its message and kept as the cause.
            ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createException(
                "08001", HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Opens SASL GSSAPI over the open socket as the Kerberos subject that settings.m_krbAuthType
     * names, to settings.m_krbServiceName on settings.m_krbHostFQDN ("_HOST": settings.m_host).
     *
     * @return The open transport.
     * @throws ErrorException If the login or the Kerberos handshake fails.
     */
    private static TTransport createKerberosTransport(
        HiveJDBCSettings settings,
        TSocket socket,
        IMessageSource messageSource,
        Locale locale,
        ILogger log) throws ErrorException
    {
        // The placeholder "_HOST" stands for the connection host; for example, m_krbHostFQDN
        // "_HOST" with m_host "h1" targets the service on "h1".
        String host = "_HOST".equals(settings.m_krbHostFQDN) ? settings.m_host : settings.m_krbHostFQDN;
        LogUtilities.logFunctionEntrance(log, settings.m_krbServiceName, host, settings.m_krbAuthType);
        // Each catch block assigns ex, so both failure kinds share the socket close and throw at
        // the end of the method.
        ErrorException ex;
        try
        {
            // If the caller already runs inside Subject.doAs, that subject is picked up from the
            // access control context.
            Subject subject = Subject.getSubject(AccessController.getContext());
            // A login happens when there is no subject or when m_krbAuthType is non-zero. Only
            // type 0 with an existing subject reuses the caller's subject.
            if (null == subject || 0 != settings.m_krbAuthType)
            {
                LoginContext login;
                // Type 2 builds its JAAS configuration in memory: Krb5LoginModule reads a ticket
                // cache and never prompts. Every other case uses the named entry of the JVM's JAAS
                // configuration.
                if (2 == settings.m_krbAuthType)
                {
                    final Map<String, String> options = new HashMap<String, String>();
                    options.put("useTicketCache", "true");
                    options.put("doNotPrompt", "true");
                    // Without m_krbTicketCache the option is left out, so the login module uses
                    // its own default cache location.
                    if (null != settings.m_krbTicketCache)
                    {
                        options.put("ticketCache", settings.m_krbTicketCache);
                    }
                    if (null != settings.m_username)
                    {
                        // The realm is appended only when the user name has no '@' and a realm is
                        // set. For example, "u" with realm "R" gives "u@R", while "u@S" stays as
                        // given.
                        options.put("principal", settings.m_username
                            + ((settings.m_username.contains("@") || null == settings.m_krbRealm)
                                ? "" : "@" + settings.m_krbRealm));
                    }
                    // The anonymous Configuration returns the same single REQUIRED entry whatever
                    // name is asked for, so m_krbJAASConfigName does not select the entry on this
                    // path.
                    login = new LoginContext(settings.m_krbJAASConfigName, null, null, new Configuration()
                    {
                        @Override
                        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                        {
                            return new AppConfigurationEntry[] {new AppConfigurationEntry(
                                "com.sun.security.auth.module.Krb5LoginModule",
                                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                options)};
                        }
                    });
                }
                else
                {
                    login = new LoginContext(settings.m_krbJAASConfigName);
                }
                // A failed login throws LoginException, which is mapped to SQLSTATE 28000 below.
                login.login();
                subject = login.getSubject();
            }
            // The first GSSCredential among the subject's private credentials is passed on, or
            // null when there is none.
            Iterator<GSSCredential> credentials = subject.getPrivateCredentials(GSSCredential.class).iterator();
            HiveServerPrivilegedAction<Void> action = new HiveServerPrivilegedAction<Void>(
                null, socket, settings.m_krbServiceName, host, messageSource, locale,
                credentials.hasNext() ? credentials.next() : null);
            // The action builds the Kerberos transport while running as the subject. Its result is
            // read back through getTransKerberos only after doAs returns.
            Subject.doAs(subject, action);
            return action.getTransKerberos();
        }
        catch (LoginException e)
        {
            // A login failure becomes SQLSTATE 28000 with the JAAS message and is kept as the
            // cause.
            ex = HiveJDBCCommonDriver.s_HiveMessages.createException(
                "28000", HiveJDBCMessageKey.CONN_KERBEROS_LOGIN_ERR.name(), e.getMessage());
            ex.initCause(e);
        }
        catch (RuntimeException e)
        {
            // The action's own message is already localized: the driver's error carries its detail.
            Throwable cause = (null == e.getCause()) ? e : e.getCause();
            // Unwraps one level of cause. A failure with no message gets the generic Kerberos
            // authentication error; otherwise the message is passed into the privileged-action
            // error.
            ex = (null == cause.getMessage())
                ? HiveJDBCCommonDriver.s_HiveMessages.createException(
                    "28000", HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_FAILED.name())
                : HiveJDBCCommonDriver.s_HiveMessages.createException(
                    "28000", HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION.name(), cause.getMessage());
            ex.initCause(cause);
        }
        // Reached only on failure, since success returns from inside the try, so the socket is
        // closed before the mapped error is thrown.
        socket.close();
        throw ex;
    }
}
