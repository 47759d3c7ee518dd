/*
 * Gets an OAuth 2.0 access token through the authorization code flow. getAccessToken first tries
 * the encrypted per-user token cache, which exists only when a password is set. Otherwise it
 * listens on a local port, sends the browser to the authorization URL with a random state, checks
 * the returned state and posts the code to the token URL. The token and its expiry, found by regex
 * in the answer, are written back to the cache, and dropAccessToken marks the entry expired so the
 * next call signs in again.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.utils.OAuthTokenCache;
import com.wellerix.impala.jdbc.utils.DSStringCache;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OAuth 2.0 access token of a connection (AuthMech 5): the user's token from the token cache
 * while it lives and this password reads it, else one from the authorization code flow in the
 * browser, which then replaces the entry.
 */
public final class OAuthTokenProvider
{
    /**
     * Captures a quoted access_token value; for example, {"access_token": "abc"} gives group 1 =
     * "abc". Only a value without quote characters matches.
     */
    private static final Pattern ACCESS_TOKEN = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Accepts expires_in as a bare or a quoted number; "expires_in": 3600 and "expires_in": "3600"
     * both give 3600.
     */
    private static final Pattern EXPIRES_IN = Pattern.compile("\"expires_in\"\\s*:\\s*\"?(\\d+)");

    private OAuthTokenProvider()
    {
    }

    /**
     * @return The access token, to be sent as the Bearer token.
     * @throws ErrorException If a setting is missing, the sign-in fails or the cache file fails.
     */
    public static String getAccessToken(HiveJDBCSettings settings, ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, settings.m_username);
        HiveJDBCSettings.OAuthSettings oauth = settings.m_oAuthSettings;
        // These three are required before any cache or browser work; the scope and the client
        // secret are optional.
        if (null == oauth.m_authorizationURL || null == oauth.m_tokenURL || null == oauth.m_clientId)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_MISSING_PROPERTY.name(), "OAuthAuthorizationURL, OAuthTokenURL, OAuthClientId");
        }
        // The cache is encrypted with a key from the password: without one nothing is cached.
        DSStringCache cache = (null == settings.m_password) ? null : new OAuthTokenCache(log, settings).getTokenCache();
        // The cache key is the configured user name, or the JVM's user.name when none is set.
        String user = user(settings);
        // An entry is used only while its expiry lies in the future, so an entry dropped with
        // expiry 0 always falls through to the sign-in.
        if (null != cache && cache.getExpiry(user) > System.currentTimeMillis())
        {
            try
            {
                return cache.getValue(user);
            }
            catch (ErrorException e)
            {
                // Encrypted with another password: the sign-in below replaces the entry.
                if (!(e.getCause() instanceof GeneralSecurityException))
                {
                    // Only a decryption failure, a GeneralSecurityException cause, falls through;
                    // any other cache error stops the connection.
                    throw e;
                }
            }
        }
        WebBrowserOAuthClient browser = new WebBrowserOAuthClient(settings, log);
        String redirectUri = "http://localhost:" + browser.m_serverSocket.getLocalPort() + "/";
        // 130 random bits written in base 32 give at most 26 alphanumeric characters, so the state
        // needs no URL encoding.
        String state = new BigInteger(130, new SecureRandom()).toString(32);
        try
        {
            browser.setSSOUri(new URI(oauth.m_authorizationURL + (oauth.m_authorizationURL.contains("?") ? "&" : "?")
                + "response_type=code&client_id=" + encode(oauth.m_clientId) + "&redirect_uri=" + encode(redirectUri)
                + "&state=" + state + ((null == oauth.m_scope) ? "" : "&scope=" + encode(oauth.m_scope))));
            browser.doBrowserSSO();
        }
        catch (URISyntaxException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_INVALID_URL_RECEIVED.name());
        }
        finally
        {
            // The local port is closed whether the sign-in succeeded, failed or threw.
            close(browser);
        }
        // An answer whose state differs from the one sent is rejected.
        if (!browser.isSuccess() || !state.equals(browser.getState()))
        {
            // The message is "state mismatch" for a wrong state; otherwise it is the error
            // parameter the browser redirect carried.
            throw failure(browser.isSuccess() ? "state mismatch" : browser.m_serverResponse.getParameter("error"));
        }
        String response;
        try
        {
            // The token request repeats the same redirect_uri; the client secret is added only
            // when one is configured.
            response = post(oauth.m_tokenURL, "grant_type=authorization_code&code=" + encode(browser.getCode())
                + "&redirect_uri=" + encode(redirectUri) + "&client_id=" + encode(oauth.m_clientId)
                + ((null == oauth.m_clientSecret) ? "" : "&client_secret=" + encode(oauth.m_clientSecret)),
                settings.m_timeout);
        }
        catch (IOException e)
        {
            // I/O errors, including timeouts, become the same 28000 sign-in failure.
            throw failure(e.getMessage());
        }
        Matcher token = ACCESS_TOKEN.matcher(response);
        if (!token.find())
        {
            // post also returns error bodies, so the server's whole error answer becomes the
            // message.
            throw failure(response);
        }
        Matcher expiresIn = EXPIRES_IN.matcher(response);
        if (null != cache)
        {
            // The expiry is now plus seconds times 1000; for example, expires_in 3600 expires one
            // hour later. Without expires_in the token stays cached until it is dropped.
            cache.setValue(user, token.group(1), expiresIn.find()
                ? System.currentTimeMillis() + 1000 * Long.parseLong(expiresIn.group(1)) : Long.MAX_VALUE);
        }
        return token.group(1);
    }

    /**
     * Drops the user's cached token, which the server says has expired, so that the next
     * getAccessToken signs in through the browser.
     */
    static void dropAccessToken(HiveJDBCSettings settings, ILogger log) throws ErrorException
    {
        // Without a password getAccessToken uses no cache, so there is nothing to drop.
        if (null != settings.m_password)
        {
            // The expiry 0 is what makes the next getAccessToken skip this entry.
            new OAuthTokenCache(log, settings).getTokenCache().setValue(user(settings), "", 0);
        }
    }

    private static String user(HiveJDBCSettings settings)
    {
        return (null == settings.m_username) ? System.getProperty("user.name") : settings.m_username;
    }

    private static ErrorException failure(String message)
    {
        // Every sign-in failure uses SQLSTATE 28000 with its message.
        return HiveJDBCCommonDriver.s_HiveMessages.createException(
            "28000", HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(), message);
    }

    private static void close(WebBrowserClient browser)
    {
        try
        {
            browser.m_serverSocket.close();
        }
        catch (IOException e)
        {
            // Nothing is left to do with the port.
        }
    }

    /**
     * Posts the form to the token endpoint; returns the body of the answer, also of an error.
     */
    private static String post(String url, String form, int timeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection's timeout is used for both connect and read, in milliseconds.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept", "application/json");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A status of 400 or above is read from the error stream, so the OAuth error JSON still
        // reaches the caller.
        try (InputStream in = (400 <= connection.getResponseCode())
            ? connection.getErrorStream() : connection.getInputStream())
        {
            byte[] buffer = new byte[4096];
            // getErrorStream can return null, in which case the body stays empty; otherwise the
            // loop reads until the end of the stream.
            for (int n; null != in && 0 < (n = in.read(buffer)); )
            {
                body.write(buffer, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String encode(String value) throws ErrorException
    {
        try
        {
            // Java requires every platform to support UTF-8, so the catch exists only for the
            // checked exception.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (IOException e)
        {
            throw failure(e.getMessage());
        }
    }
}
