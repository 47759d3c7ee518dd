package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HttpRetrySettings;
import com.wellerix.impala.hivecommon.exceptions.TEHttpRetryException;
import com.wellerix.impala.hivecommon.exceptions.TETokenExpirationException;
import com.wellerix.impala.jdbc.http.extention.ExtendedHttpClient;
import com.wellerix.impala.jdbc42.internal.apache.http.Header;
import com.wellerix.impala.jdbc42.internal.apache.http.HeaderIterator;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpEntity;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpHost;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpResponse;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpStatus;
import com.wellerix.impala.jdbc42.internal.apache.http.client.CookieStore;
import com.wellerix.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.wellerix.impala.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.wellerix.impala.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.wellerix.impala.jdbc42.internal.apache.http.cookie.Cookie;
import com.wellerix.impala.jdbc42.internal.apache.http.entity.ByteArrayEntity;
import com.wellerix.impala.jdbc42.internal.apache.http.impl.cookie.BasicClientCookie;
import com.wellerix.impala.jdbc42.internal.apache.http.util.EntityUtils;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The TETHttpClient is a custom HTTP client that throws specific exceptions on certain
 * types of HTTP errors, such as retryable errors and token expiration.
 */
public class TETHttpClient extends THttpClient {
  private static final int HTTP_THRIFT_ERR_CODE_UPPER_BOUND = 600;
  private static final String THRIFT_SERVER_ERROR_HEADER = "X-ThriftServer-Error-Message";
  private static final String TOKEN_EXPIRE_ERR_STR = "expire";
  private static final String TOKEN_ERR_STR = "token";
  private static final String TOKEN_EXP_HEADER_MISSING_MSG = "Authorization related error " +
      "response returned, but no token expired message received";
  private static final String UNKNOWN_HEADER_ERR_MSG = "Unknown";

  private URL m_url = null;
  /**
   * Outgoing bytes pile up here on write() and are sent as a single POST body on flush(), which
   * then clears it.
   */
  private final ByteArrayOutputStream m_requestBuffer = new ByteArrayOutputStream();
  private InputStream m_inputStream = null;
  private int m_connectTimeout = 0;
  private int m_readTimeout = 0;
  private final HttpHost m_host;
  private final HttpClient m_client;
  protected TEHTTPSettings m_settings;
  private ILogger m_logger;
  private CookieStore m_cookieStore;

  /**
   * This is the constructor for the underlying subclass TETHttpClient.
   *
   * @param url The URI to be set in the http client.
   * @throws TTransportException
   */
  public TETHttpClient(String url) throws TTransportException {
    super(url);
    try {
      this.m_url = new URL(url);
      // Without an HttpClient, flush() falls back to HttpURLConnection, and the cookie and custom
      // retry handling are not used.
      this.m_client = null;
      this.m_host = null;
      this.m_settings = new TEHTTPSettings();
    } catch (IOException iox) {
      throw new TTransportException(iox);
    }
  }

  /**
   * This is the constructor for the underlying subclass TETHttpClient.
   *
   * @param url The URI to be set in the http client.
   * @param client The HttpClient to use.
   * @param settings The connection settings for retries, exceptions, etc.
   * @param logger The logger to use.
   * @throws TTransportException
   */
  public TETHttpClient(String url, HttpClient client, TEHTTPSettings settings, ILogger logger)
      throws TTransportException {
    super(url, client);
    try {
      m_logger = logger;
      m_url = new URL(url);
      this.m_client = client;
      // A URL with no explicit port reports -1, so the protocol's default is used instead, for
      // example 443 for https.
      this.m_host = new HttpHost(m_url.getHost(), (-1 == m_url.getPort())
          ? m_url.getDefaultPort() : m_url.getPort(), m_url.getProtocol());
      this.m_settings = settings;
    } catch (IOException iox) {
      throw new TTransportException(iox);
    }
  }

  /**
   * This is the constructor for the subclass TETHttpClient.
   *
   * @param url The URI to be set in the http client.
   * @param client The HttpClient to use.
   * @param settings The connection settings for retries, exceptions, etc.
   * @param userCookieStore The store to keep cookies in.
   * @param logger The logger to use.
   * @throws TTransportException
   */
  public TETHttpClient(String url, HttpClient client, TEHTTPSettings settings,
      CookieStore userCookieStore, ILogger logger)
      throws TTransportException {
    this(url, client, settings, logger);
    this.m_cookieStore = userCookieStore;
  }

  @Override
  public void close() {
    // close() only does anything once a response has been read; the extended client is closed only
    // together with an open stream.
    if (null != m_inputStream) {
      try {
        m_inputStream.close();
        // If we are using a customized ExtendedHttpClient, we should call one more
        // close() function defined in the extended client.
        if (m_client instanceof ExtendedHttpClient) {
          ((ExtendedHttpClient) m_client).close();
        }
      } catch (IOException ioe) {
        LogUtilities.logWarning(ioe, m_logger);
      }
      m_inputStream = null;
    }
  }

  /**
   * This function extracts the error message in the header for the given response.
   *
   * @param response The response from the server.
   * @return The error message in the header.
   */
  public String extractThriftHeaderError(HttpResponse response) {
    return extractThriftHeaderError(response, false);
  }

  /**
   * This function extracts the error message in the header for the given response. For
   * specified case(like token expiration error), user can indicate that via the flag:
   * thisIsTokenExpirationError.
   *
   * @param response The response from the server.
   * @param thisIsTokenExpirationError Whether the response is a token expiration error.
   * @return The error message in the header.
   */
  public String extractThriftHeaderError(HttpResponse response,
      boolean thisIsTokenExpirationError) {
    String thriftErrorString;

    Header thriftHeader = response.getFirstHeader(THRIFT_SERVER_ERROR_HEADER);
    if (null != thriftHeader) {
      thriftErrorString = thriftHeader.getValue();
    } else if (thisIsTokenExpirationError) {
      thriftErrorString = TOKEN_EXP_HEADER_MISSING_MSG;
    } else {
      thriftErrorString = UNKNOWN_HEADER_ERR_MSG;
    }
    return createResponseErrorMessage(response, thriftErrorString);
  }

  @Override
  public void flush() throws TTransportException {
    if (null != m_client) {
      flushUsingHttpClient();
      return;
    }

    // Extract request and reset buffer
    final byte[] data = m_requestBuffer.toByteArray();
    // The buffer is cleared before sending, so a failed request is not resent along with the next
    // one.
    m_requestBuffer.reset();

    HttpURLConnection connection;
    try {
      // Create connection object
      connection = (HttpURLConnection) m_url.openConnection();

      // Timeouts, only if explicitly set
      if (m_connectTimeout > 0) {
        connection.setConnectTimeout(m_connectTimeout);
      }
      if (m_readTimeout > 0) {
        connection.setReadTimeout(m_readTimeout);
      }

      // Make the request
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-thrift");
      connection.setRequestProperty("Accept", "application/x-thrift");
      connection.setRequestProperty("User-Agent", m_settings.m_userAgentEntry);
      // Insert any custom headers
      if (null != m_settings.getCustomHeaders()) {
        Iterator<Entry<String, String>> headerIter = m_settings.getCustomHeaders().entrySet().iterator();
        while(headerIter.hasNext()){
          Entry<String, String> currentPair = headerIter.next();
          connection.setRequestProperty(currentPair.getKey(), currentPair.getValue());
        }
      }

      connection.setDoOutput(true);
      connection.connect();
      connection.getOutputStream().write(data);

      int responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw new TTransportException("HTTP Response code: " + responseCode);
      }

      // Read the responses
      m_inputStream = connection.getInputStream();

    } catch (IOException iox) {
      throw new TTransportException(iox);
    }
  }

  /**
   * This function returns the header cookie with given name.
   *
   * @param cookieName The given cookie name.
   * @return The parsed header cookie.
   */
  public Cookie getCookie(String cookieName) {
    if(m_cookieStore != null){
      List<Cookie> cookies = m_cookieStore.getCookies();
      for (Cookie cookie : cookies) {
        if (cookieName.equalsIgnoreCase(cookie.getName())) {
          return cookie;
        }
      }
    }
    return null;
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TTransportException {
    if (m_inputStream == null) {
      throw new TTransportException("Response buffer is empty, no request.");
    }
    try {
      int ret = m_inputStream.read(buf, off, len);
      // End of stream is reported as an error, so callers never get -1 back.
      if (ret == -1) {
        throw new TTransportException("No more data available.");
      }
      return ret;
    } catch (IOException iox) {
      throw new TTransportException(iox);
    }
  }

  /**
   * This function is called to disabled cookies with the given name.
   *
   * @param cookieName The given name of the cookie to remove.
   */
  public void removeCookie(String cookieName) {
    Cookie existingCookie = getCookie(cookieName);
    if(null != existingCookie){
      // A cookie is removed by adding a copy with the same name, domain and path that expires now
      // and then clearing expired cookies; its value is just a filler. This assumes a cookie store
      // exists, which getCookie only finds when one does.
      BasicClientCookie cookie = new BasicClientCookie(existingCookie.getName(),
          existingCookie.getName());
      cookie.setDomain(existingCookie.getDomain());
      cookie.setPath(existingCookie.getPath());
      Date expiryDate = new Date();
      cookie.setExpiryDate(expiryDate);
      m_cookieStore.addCookie(cookie);
      m_cookieStore.clearExpired(expiryDate);
    }
  }

  /**
   * This function is called to remove the custom header with the given name.
   *
   * @param headerName The given name of the header to remove.
   * @return The previous value of the header, or null if no such header with the passed
   *         in name exists.
   */
  public String removeCustomHeader(String headerName) {
    return m_settings.removeCustomHeader(headerName);
  }

  /**
   * This function is called to set connect timeout of the connection.
   *
   * @param timeout in milliseconds
   */
  @Override
  public void setConnectTimeout(int timeout) {
    m_connectTimeout = timeout;
    super.setConnectTimeout(timeout);
  }

  /**
   * This function is called to set custom HTTP headers.
   * @param customHeaders The HTTP headers to set.
   */
  @Override
  public void setCustomHeaders(Map<String, String> customHeaders) {
    m_settings.setCustomHeaders(customHeaders);
  }

  /**
   * This function is called to set custom HTTP header.
   * @param key HTTP header key
   * @param value HTTP header value
   */
  @Override
  public void setCustomHeader(String key, String value) {
    m_settings.addCustomHeader(key, value);
  }

  /**
   * This function is called to set read timeout of the connection.
   *
   * @param timeout in milliseconds
   */
  @Override
  public void setReadTimeout(int timeout) {
    m_readTimeout = timeout;
    super.setReadTimeout(timeout);
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    m_requestBuffer.write(buf, off, len);
  }

  /**
   * This function builds the post request using the given byte array.
   *
   * @param data The request body.
   * @return the POST request carrying the data
   */
  private HttpPost buildPostRequest(byte[] data) {
    HttpPost post = new HttpPost(m_url.getFile());
    // A kept connection that a proxy or load balancer has closed is checked before reuse, since a
    // POST that met a closed connection is not sent again.
    post.setConfig(RequestConfig.custom().setConnectTimeout(m_connectTimeout)
        .setSocketTimeout(m_readTimeout).setStaleConnectionCheckEnabled(true).build());
    post.setHeader("Content-Type", "application/x-thrift");
    post.setHeader("Accept", "application/x-thrift");
    post.setHeader("User-Agent", m_settings.m_userAgentEntry);
    // Insert any custom requestHeaders
    if (null != m_settings.getCustomHeaders()) {
      Iterator<Entry<String, String>> headerIter = m_settings.getCustomHeaders().entrySet().iterator();
      while (headerIter.hasNext()) {
        Entry<String, String> currentPair = headerIter.next();
        post.setHeader(currentPair.getKey(), currentPair.getValue());
      }
    }

    HttpEntity entity = new ByteArrayEntity(data);
    post.setEntity(entity);

    return post;
  }

  /**
   * Ensure the content from the input stream is consumed.
   *
   * @param entity The HttpEntity object to consume from.
   * @throws IOException
   */
  private static void consume(final HttpEntity entity) throws IOException {
    if (entity == null) {
      return;
    }
    if (entity.isStreaming()) {
      InputStream instream = entity.getContent();
      if (instream != null) {
        instream.close();
      }
    }
  }

  /**
   * This function creates and edits the error message received from the server in
   * preparation to be passed to the user.
   *
   * @param response The response from HTTP request.
   * @param headerError The first header error in the custom header.
   * @return The improved error message.
   */
  private String createResponseErrorMessage(HttpResponse response, String headerError) {
    String errorMessage = headerError;
    String errorFromBody = "";

    if (m_settings.m_retrieveErrorFromBody) {
      // Try extract error message from body
      try {
        errorFromBody = EntityUtils.toString(response.getEntity(), "UTF-8");
        // Reference comparison works because the placeholder is always assigned from the same
        // constant; once the body holds the error, the "Unknown" header text is dropped.
        if (UNKNOWN_HEADER_ERR_MSG == errorMessage) {
          errorMessage = "";
        }
      } catch (IOException ex) {
      }
    }

    // Append error message from body to error message from header
    if (!errorFromBody.isEmpty() && !errorMessage.isEmpty()) {
      if (!errorFromBody.endsWith(".")) {
        errorFromBody += ".";
      }
      errorFromBody += " ";
    }
    errorFromBody += errorMessage;

    return "HTTP Response code: " + response.getStatusLine().getStatusCode() +
        ", Error message: " + errorFromBody;
  }

  /**
   * This function flushes the read and write buffers. The inputStream is from the data
   * sent.
   *
   * @throws TTransportException occurs for any HTTP client issues.
   */
  private void flushUsingHttpClient() throws TTransportException {
    if (null == m_client) {
      throw new TTransportException("Null HttpClient, aborting.");
    }

    // Extract request and reset buffer
    final byte[] data = m_requestBuffer.toByteArray();
    m_requestBuffer.reset();

    HttpResponse response = null;
    HttpPost post = null;
    InputStream instream = null;
    OutputStream ostream = null;

    try {
      int statusCode;

      // Make the request
      if (null != m_settings.m_currentHttpErrorEmulationSettings) {
        response = m_settings.m_currentHttpErrorEmulationSettings.populateEmulatedHttpResponse();
      } else {
        post = buildPostRequest(data);
        response = m_client.execute(m_host, post);
      }
      statusCode = response.getStatusLine().getStatusCode();

      HttpEntity entity = response.getEntity();
      instream = entity.getContent();
      // handleErrorResponse always throws, so the read below only runs for a 200 response; the
      // finally block still closes the stream.
      if (statusCode != HttpStatus.SC_OK) {
        handleErrorResponse(response);
      }

      // Read the responses
      byte[] buffer = new byte[1024];
      int bytesRead = 0;
      ostream = new ByteArrayOutputStream();

      do {
        bytesRead = instream.read(buffer);
        if (bytesRead > 0) {
          ostream.write(buffer, 0, bytesRead);
        }
      } while (-1 != bytesRead);

      // Consume the response content
      try {
        consume(response.getEntity());
      } catch (IOException ex) {
        // Consume failed, ignore. Connection will be closed anyway later.
      }

      // Read the responses
      m_inputStream = new ByteArrayInputStream(((ByteArrayOutputStream) ostream).toByteArray());
    } catch (IOException iox) {
      // Aborting drops the connection, so a half-read response is not handed back to the pool.
      if (null != post) {
        // Aborts the post request if an exception has occurred
        post.abort();
      }
      throw new TTransportException(iox);
    } finally {
      // Close connections as necessary before leaving. Failure to do so leads to wait
      // until the connections time out.
      if (instream != null) {
        try {
          instream.close();
        } catch (IOException e) {
          throw new TTransportException(e);
        }
      }

      if (post != null) {
        post.releaseConnection();
      }
    }
  }

  /**
   * This method is called to handle a response that has failed. It throws a retry
   * exception if a retry setting matches the status code, and otherwise throws the
   * respective transport exception.
   *
   * @param response The bad response that this method is handling.
   * @throws TTransportException
   */
  protected void handleErrorResponse(HttpResponse response) throws TTransportException {
    int statusCode = response.getStatusLine().getStatusCode();

    // HttpRetrySetting Style
    for (HttpRetrySettings retrySetting : m_settings.m_httpRetrySettingsList) {
      if (retrySetting.shouldRetryWithHttpCode(
            m_settings.m_currentAPICall, m_settings.m_currentQuery, statusCode)) {
        // This will postpone the throw to the retry call.
        throw new TEHttpRetryException(response, extractThriftHeaderError(response));
      }
    }

    // Statuses from 400 to 599 take their message from the Thrift error header; anything else,
    // such as 3xx, reports only the code.
    if (statusCode >= HttpStatus.SC_BAD_REQUEST &&
        statusCode < HTTP_THRIFT_ERR_CODE_UPPER_BOUND) {
      handleHeaderErrorMessage(response);
    } else {
      throw new TTransportException("HTTP Response code: " + statusCode);
    }
  }

  private void handleHeaderErrorMessage(HttpResponse response) throws TTransportException {

    // Token expiry is checked only for OAuth and only on 400, 401 or 403; if no header mentions
    // both "token" and "expire", a plain transport exception is thrown.
    boolean isTokenExpError = m_settings.m_isOAuth && isAuthenticationError(
        response.getStatusLine().getStatusCode());
    if (isTokenExpError) {
      handleTokenExpirationError(response);
    }
    throw new TTransportException(extractThriftHeaderError(response, isTokenExpError));
  }

  private void handleTokenExpirationError(HttpResponse response) throws TETokenExpirationException {
    Header header;
    // We should iterate all the headers to detect if it is "token" and "expire"
    for(HeaderIterator it = response.headerIterator(); it.hasNext();){
      header = it.nextHeader();
      // Matching is case sensitive and runs over header values, not names, so any header whose
      // value contains both words counts.
      if (header.getValue().contains(TOKEN_ERR_STR) &&
          header.getValue().contains(TOKEN_EXPIRE_ERR_STR)) {

        throw new TETokenExpirationException(
            createResponseErrorMessage(response, header.getValue()));
      }
    }
  }

  /**
   * This function identifies whether the HTTP response code indicates authentication
   * or authorization failures
   *
   * @param httpResponseCode The HTTP response code.
   * @return true if response code indicates authentication or authorization failure
   */
  private boolean isAuthenticationError(int httpResponseCode) {
    switch (httpResponseCode) {
      case HttpStatus.SC_BAD_REQUEST:
      case HttpStatus.SC_UNAUTHORIZED:
      case HttpStatus.SC_FORBIDDEN:
        return true;
      default:
        return false;
    }
  }
}
