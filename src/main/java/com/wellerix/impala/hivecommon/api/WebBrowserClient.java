package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.AuthMech;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Opens a sign-in URL in the user's web browser and receives the answer of the sign-in pages: the
 * request they make the browser send to a local port, which the constructor binds.
 */
public abstract class WebBrowserClient
{
    protected HiveJDBCSettings m_settings;

    /**
     * How long doBrowserSSO waits for the answer, in milliseconds; 0 waits without limit.
     */
    protected int m_timeout;

    protected ServerSocket m_serverSocket;

    /**
     * The answer, null until one arrives; set while holding the monitor of this object.
     */
    protected HiveJDBCBrowserServerResponse m_serverResponse;

    private ILogger m_logger;

    private URI m_ssoUri;

    public WebBrowserClient(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        m_settings = settings;
        m_logger = logger;
        // This calls the subclass's getServerSocket before any subclass constructor body runs, so
        // that method may use only what this constructor has already set. The port is bound before
        // the browser opens, so an early answer still finds a listener.
        m_serverSocket = getServerSocket();
    }

    public void setSSOUri(URI uri)
    {
        m_ssoUri = uri;
    }

    public void setTimeout(int timeoutMillis)
    {
        m_timeout = timeoutMillis;
    }

    public synchronized boolean hasResponse()
    {
        return null != m_serverResponse;
    }

    public synchronized boolean isSuccess()
    {
        return null != m_serverResponse && m_serverResponse.isSuccess();
    }

    /**
     * Opens the sign-in URL in the browser, then waits for the answer on the local port.
     *
     * @throws ErrorException If no answer arrives within m_timeout milliseconds.
     */
    public void doBrowserSSO() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, m_ssoUri);
        synchronized (this)
        {
            // This clears the answer of an earlier call, so that a second sign-in waits for a new
            // answer and does not return the old one at once.
            m_serverResponse = null;
        }
        openBrowser(m_ssoUri.toString());
        long end = System.currentTimeMillis() + m_timeout;
        // The deadline is checked only between connections. The loop therefore depends on the
        // server socket's own accept timeout to wake up. With m_timeout 0, end is never used.
        while (!hasResponse() && (0 == m_timeout || System.currentTimeMillis() < end))
        {
            try (Socket socket = m_serverSocket.accept())
            {
                // A read limit of 1 s stops a connection that sends nothing from holding the loop.
                // Its SocketTimeoutException falls to the first catch, and the loop goes on.
                socket.setSoTimeout(1000);
                HiveJDBCBrowserServerResponse response = (AuthMech.OAUTH_2 == m_settings.m_authMech)
                    ? new HiveJDBCOAuthBrowserServerResponse(socket.getInputStream())
                    : new HiveJDBCSSOSAMLBrowserServerResponse(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // Every connection gets a page, even one that does not end the wait. "Connection:
                // close" matches the socket being closed when the try block ends.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n<html><body>"
                    + (response.isSuccess() ? "Signed in. You may close this window." : "Sign-in failed.")
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // A request without parameters is answered but keeps the wait going. An answer
                // that has parameters ends it, even when the sign-in failed.
                if (response.hasParameters())
                {
                    synchronized (this)
                    {
                        m_serverResponse = response;
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                // The accept timeout: the loop checks the time left.
            }
            catch (IOException e)
            {
                LogUtilities.logWarning(e, m_logger);
            }
        }
        // hasResponse is also true for a failed sign-in, so callers still have to check isSuccess.
        if (!hasResponse())
        {
            throw getResponseException();
        }
        if (m_settings.m_ssoSettings.m_ssoLogSensitiveInfoForDebug)
        {
            LogUtilities.logTrace(getSensitiveInfoLogMessage(), m_logger);
        }
    }

    /**
     * Opens the URL the ordinary way of the platform: xdg-open (which honours $BROWSER) on Linux
     * and other Unix systems, open on macOS, the URL protocol handler on Windows.
     */
    private void openBrowser(String url)
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        String[] command = os.startsWith("windows")
            ? new String[] { "rundll32", "url.dll,FileProtocolHandler", url }
            : new String[] { os.startsWith("mac") ? "open" : "xdg-open", url };
        try
        {
            Runtime.getRuntime().exec(command);
        }
        catch (IOException e)
        {
            // The user may still open the URL by hand within the timeout.
            LogUtilities.logError("Could not open a browser on " + url + ": " + e.getMessage(), m_logger);
        }
    }

    /**
     * Binds the local port that receives the answer.
     */
    protected abstract ServerSocket getServerSocket() throws ErrorException;

    /**
     * @return The error for no answer in time.
     */
    protected abstract ErrorException getResponseException();

    /**
     * @return The log text with the received secret, logged only when the settings allow it.
     */
    abstract String getSensitiveInfoLogMessage();
}
