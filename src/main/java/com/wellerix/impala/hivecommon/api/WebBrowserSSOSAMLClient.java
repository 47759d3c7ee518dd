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
 * The class handles the communication with the Browser to support browser-based
 * SAML SSO, such as spawning the local socket service that receives the response.
 */
public class WebBrowserSSOSAMLClient extends WebBrowserClient {

    public WebBrowserSSOSAMLClient(HiveJDBCSettings settings, ILogger logger)
            throws ErrorException {
        super(settings, logger);
    }

    /**
     * Get the local port in use.
     * @return The port in use.
     */
    public int getPort() {
        // Valid only after the socket is bound; with port 0 this gives the port the system picked.
        return m_serverSocket.getLocalPort();
    }

    /**
     * Returns the token that was generated during the execution.
     * @return The token or null if not receive yet.
     */
    synchronized public String getToken() {
        return (null == m_serverResponse) ?
                null : ((HiveJDBCSSOSAMLBrowserServerResponse) m_serverResponse).getToken();
    }

    /**
     * Returns the message that was generated during the execution.
     * @return The message
     */
    synchronized public String getMessage() {
        // Gives an empty string rather than null before a response arrives, unlike getToken.
        return (null == m_serverResponse) ?
                "" : ((HiveJDBCSSOSAMLBrowserServerResponse) m_serverResponse).getMsg();
    }

    /**
     * Creates the service socket and bind it to the local address used to
     * receive the authentication response from the IdP server.
     *
     * @return ServerSocket The bind socket
     * @throws com.wellerix.impala.support.exceptions.ErrorException
     */
    protected ServerSocket getServerSocket() throws ErrorException {
        ServerSocket serverSocket = null;

        // Get port number configured to listen on for http callback
        int ssoLocalPort = m_settings.m_ssoSettings.m_ssoLocalPort;
        try {
            // Port 0 lets the system pick a free port, and binding only to localhost keeps the
            // listener off outside interfaces.
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), ssoLocalPort));
            // A 100 ms accept timeout lets the accept loop check the overall browser timeout
            // between waits.
            serverSocket.setSoTimeout(100);
            m_timeout = m_settings.m_ssoSettings.m_ssoBrowserTimeout;
        } catch (IOException e) {
            // Throw the exception with different error code depending on
            // if the port number is explicitly set by the caller.
            ErrorException cachedException = null;
            // Port 0 means no port was configured, so the error names no setting; otherwise it
            // tells the user to check SSOWebServerPort.
            if (0 == ssoLocalPort) {
                cachedException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name(),
                        "" + ssoLocalPort);
            } else {
                cachedException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR_WITH_PORT_SET.name(),
                        new String [] { "" + ssoLocalPort,
                                "SSOWebServerPort" });
            }

            throw cachedException;
        }
        return serverSocket;
    }

    @Override
    protected ErrorException getResponseException() {
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name());
    }

    @Override
    String getSensitiveInfoLogMessage() {
        return "Token received is: " + getToken();
    }
}
