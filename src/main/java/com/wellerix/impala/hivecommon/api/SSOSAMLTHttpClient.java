package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.exceptions.TEHttpSSORedirectException;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpResponse;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpStatus;
import com.wellerix.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.wellerix.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.support.ILogger;

/**
 * The SSOSAMLTHttpClient extends and customizes the TETHttpClient to provide additional
 * functionality used during the SAML SSO handshake.
 */
public class SSOSAMLTHttpClient extends TETHttpClient {
  /**
   * This is the header key used to ID the client during the SSO handshake.
   */
  public static final String SSO_CLIENT_IDENTIFIER = "X-Hive-Client-Identifier";
  /**
   * This is the header key used to ID the client in testing mode.
   */
  public static final String SSO_DEV_CLIENT_IDENTIFIER = "X-Client-Identifier";

  private SSOSAMLSettings m_ssoSettings;

  /**
   * A constructor accepting additional parameter: SSO SAML Settings.
   *
   * @param url The URL of the server.
   * @param httpClient The HttpClient to use.
   * @param settings The connection settings for retries, exceptions, etc.
   * @param ssoSAMLSettings The settings for SSO authentication mechanism.
   * @param userCookieStore The cookie store for storing cookies.
   * @param logger The logger to use.
   * @throws TTransportException
   */
  public SSOSAMLTHttpClient(String url, HttpClient httpClient,
      TEHTTPSettings settings, SSOSAMLSettings ssoSAMLSettings,
      CookieStore userCookieStore, ILogger logger)
      throws TTransportException {
    super(url, httpClient, settings, userCookieStore, logger);
    this.m_ssoSettings = ssoSAMLSettings;
  }

  /**
   * This function returns the key used for the client identifier header in the SSO
   * handshake. The value varies depending on whether the testing dev headers are enabled.
   *
   * @param ssoSAMLSettings The settings for SSO authentication mechanism.
   * @return the header key
   */
  public static String getClientIdentifierHeaderKey(SSOSAMLSettings ssoSAMLSettings) {
    // Reads the flag from the settings passed in, not from any instance, so it can be used before
    // a client exists.
    return ssoSAMLSettings.m_ssoTestingUseDevHeaders
        ? SSO_DEV_CLIENT_IDENTIFIER : SSO_CLIENT_IDENTIFIER;
  }


  /**
   * Super method modification to throw TEHttpSSORedirectException instead of
   * TTransportException if m_throwDifferentExceptionOnRedirect is set in the settings AND
   * the error is associated with a redirect.
   *
   * @param response The response from the server.
   */
  @Override
  protected void handleErrorResponse(HttpResponse response)
      throws TTransportException {
    // Only a 302 redirect is turned into the SSO redirect exception, and only when the settings
    // ask for it; every other status keeps the parent's retry and error handling.
    int code = response.getStatusLine().getStatusCode();
    if (m_settings.m_throwDifferentExceptionOnRedirect &&
        HttpStatus.SC_MOVED_TEMPORARILY == code) {
      // The exception carries the header key that matches the testing mode, so whoever follows the
      // redirect sends the same identifier header name.
      throw new TEHttpSSORedirectException(response,
          extractThriftHeaderError(response), getClientIdentifierHeaderKey(m_ssoSettings));
    } else {
      super.handleErrorResponse(response);
    }
  }

}
