package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Listens for the OAuth browser redirect on a local port and exposes the code and state from the
 * response.
 */
public class WebBrowserOAuthClient extends WebBrowserClient {

    // Maximum number of retries for connecting the desired port.
    private static final int MAX_PORT_RECONNECT = 5;
    // The default port to use when attempting to start the local server.
    // If this port is unavailable we try the following ports, up to
    // MAX_PORT_RECONNECT ports in total starting from the default port.
    private static final int DEFAULT_PORT = 8020;
    // The default hostname
    private static final String DEFAULT_HOSTNAME = "localhost";


    public WebBrowserOAuthClient(HiveJDBCSettings settings, ILogger logger)
    throws ErrorException {
        super(settings, logger);
    }

    /*
     * Blocks the current thread execution till it gets the code or token
     * from the backend or there is a time out.
     */
    public void doBrowserSSO() throws ErrorException {
        // When the OAuth setting wins, its value is read as seconds and turned into milliseconds,
        // for example 120 becomes 120000.
        if (m_settings.m_oAuthSettings.OAuthWebServerTimeoutTakesPrecedence) {
            m_timeout = m_settings.m_oAuthSettings.OAuthWebServerTimeout * 1000;
        }
        super.doBrowserSSO();
    }

    /**
     * Get code.
     * @return code The code or null if not received yet.
     */
    synchronized public String getCode() {
        // Locked like the other getters, since m_serverResponse is set while the response is being
        // received.
        return (null == m_serverResponse) ?
                null : ((HiveJDBCOAuthBrowserServerResponse) m_serverResponse).getCode();
    }

    /**
     * Get the state.
     * @return state The state or null if not set yet.
     */
    synchronized public String getState() {
        return (null == m_serverResponse) ?
                null : ((HiveJDBCOAuthBrowserServerResponse) m_serverResponse).getState();
    }

    /**
     * Creates the service socket and bind it to the local address used to
     * receive the authentication response from the IdP server.
     *
     * @throws com.wellerix.impala.support.exceptions.ErrorException
     */
    protected ServerSocket getServerSocket() throws ErrorException {
        ServerSocket serverSocket = null;
        int firstPort = (0 == m_settings.m_ssoSettings.m_ssoLocalPort)
                ? DEFAULT_PORT : m_settings.m_ssoSettings.m_ssoLocalPort;
        // True while no port could be bound yet
        boolean noPortBound = true;
        // try MAX_PORT_RECONNECT times
        for (int i = 0; i < MAX_PORT_RECONNECT && noPortBound; i++) {
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(InetAddress.getByName(DEFAULT_HOSTNAME), firstPort + i));
                // A 100 ms accept timeout lets the accept loop wake often to check for the overall
                // timeout.
                serverSocket.setSoTimeout(100);
                // Set at binding, in the constructor; doBrowserSSO may replace it with the OAuth timeout.
                m_timeout = m_settings.m_ssoSettings.m_ssoBrowserTimeout;
                noPortBound = false;
            } catch (IOException e) {
                noPortBound = true;
            }
        }

        // A socket left from a failed try is never kept, because noPortBound stays true after a
        // failed bind.
        if (null != serverSocket && !noPortBound) {
            return serverSocket;
        }

        // Throw the exception with different error code depending on
        // if the port number is explicitly set by the caller.
        ErrorException cachedException = null;
        if (0 == m_settings.m_ssoSettings.m_ssoLocalPort) {
            cachedException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name(),
                    "" + (m_settings.m_ssoSettings.m_ssoLocalPort));
        } else {
            cachedException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR_WITH_PORT_SET.name(),
                    new String[] { "" + (m_settings.m_ssoSettings.m_ssoLocalPort),
                            "SSOWebServerPort" });
        }

        throw cachedException;
    }

    @Override
    protected ErrorException getResponseException() {
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.OAUTH_2_BROWSER_TIMEOUT.name(),
                Integer.toString(m_timeout/1000));
    }

    @Override
    protected String getSensitiveInfoLogMessage() {
        return "Code received is: " + getCode();
    }
}
