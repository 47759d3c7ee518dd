/*
 * Connects a Hive client either directly or by trying discovered servers one at a time.
 * createClient chooses the path from the service discovery mode in the settings.
 * createTransportFromServers asks the subclass's getNextServer for "host:port" entries and writes
 * each into the shared settings before trying it. It stops at the first transport made, or when
 * getNextServer returns null. Each failure is posted as a warning and also kept in m_cacheExp.
 * throwUnableToDiscoverServersError then attaches that kept failure as the cause when no server
 * could be reached.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.impala.hivecommon.AuthMech;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.ServiceDiscoveryMode;
import com.wellerix.impala.hivecommon.core.CoreUtils;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.WarningCode;
import com.wellerix.impala.support.exceptions.ErrorException;

public abstract class ServiceDiscoveryFactory extends HiveServer2ClientFactory {

  /**
   * Separates host from port in entries from getNextServer; for example, "host-a:21050" becomes
   * host "host-a" and port 21050.
   */
  protected static final String HOST_PORT_SEPARATOR = ":";

  /**
   * Holds the most recent per-server connection failure, used as the cause of the final error or
   * rethrown in testing mode.
   */
  protected ErrorException m_cacheExp;

  @Override
  public IHiveClient<?> createClient(HiveJDBCSettings settings, ILogger log,
                                     IWarningListener warningListener) throws ErrorException {

    LogUtilities.logFunctionEntrance(log, settings, log, warningListener);
    TTransport transport = null;

    if (ServiceDiscoveryMode.NO_SERVICE_DISCOVERY != settings.m_serviceDiscoveryMode) {

      // A null result here means no candidate produced a transport.
      transport = createTransportFromServers(settings, transport, log, warningListener);

      if (null == transport) {
        // Always throws, so newClient below never receives a null transport from the discovery
        // path.
        throwUnableToDiscoverServersError(settings.m_serviceDiscoveryMode);
      }

    } else {
      // regular connection
      transport = createTransport(settings, warningListener.getMessageSource(), warningListener.getLocale(), log);
    }

    return newClient(settings, transport, log, warningListener);
  }

  @Override
  public abstract boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger log);

  protected TTransport createTransportFromServers(HiveJDBCSettings settings,
                                                  TTransport transport, ILogger log, IWarningListener warningListener) throws
      ErrorException {
    LogUtilities.logFunctionEntrance(log, settings, transport, log,
        warningListener);
    String host = null;
    // Whether the Kerberos host is the placeholder for each server's own host, read before the
    // first server replaces it.
    boolean krbHostIsPlaceholder = settings.m_krbHostFQDN.equals("_HOST");

    // Ends only when the candidates run out or a transport is created.
    while (true) {
      try {
        host = getNextServer(settings, log);
        if (null == host) {
          break;
        }

        // An entry without a port makes components[1] fail, and a non-numeric port fails parseInt.
        // Both land in the catch below and count as a failed server.
        String[] components = host.split(HOST_PORT_SEPARATOR);

        settings.m_host = components[0];
        settings.m_port = Integer.parseInt(components[1]);
        // For SASL Kerberos with the "_HOST" placeholder, the principal host follows the server
        // being tried.
        if ((AuthMech.SASL_KERBEROS == settings.m_authMech)
            && krbHostIsPlaceholder) {
          settings.m_krbHostFQDN = settings.m_host;
        }

        LogUtilities.logInfo("Trying to connect to : " + settings.m_host + " on port: " + settings.m_port, log);
        transport = createTransport(settings, warningListener.getMessageSource(), warningListener.getLocale(), log);
      } catch (Exception e) {
        // Loads the localized text first, so e.getMessage below carries it into the wrapping
        // error.
        if (e instanceof ErrorException) {
          ((ErrorException) e).loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
              DSIDriverSingleton.getInstance().getLocale());
        }
        ErrorException ex =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_CONNECTION_ERROR.name(),
                new String[] { String.valueOf(settings.m_serviceDiscoveryMode), host, e.getMessage() });
        ex.initCause(e);
        m_cacheExp = ex;

        LogUtilities.logDebug("Unable to connect to server : " + host, log);
        // A failed server only posts a warning; the loop then moves on to the next candidate.
        logExceptionAndPostWarning(ex, log, warningListener, settings.m_suppressWarningsAsDebugLog);
      }

      // If createTransport returns null without throwing, the loop also moves on to the next
      // candidate.
      if (null != transport) {

        LogUtilities.logDebug("Connected to server: " + host, log);
        break;
      }
    }
    // In testing mode this method always throws. It rethrows the kept failure when nothing
    // connected, and otherwise reports the emulation error with the last host and port tried.
    if(settings.m_zookeeperSettings.m_zkTestingEnabled){

      if (null == transport && null != m_cacheExp) {
        throw m_cacheExp;
      }
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.ZOOKEEPER_EMULATION_ERROR.name(),
            new String[] {
                settings.m_host,
                String.valueOf(settings.m_port) });
    }
    // Null only when getNextServer ran out before any transport was created.
    return transport;
  }

  /**
   * Returns the next candidate as "host:port", or null once no candidates remain.
   */
  protected abstract String getNextServer(HiveJDBCSettings settings, ILogger log);

  /*
   * Post a warning about the connection problems user is having and log it at
   * debug level
   */
  protected void logExceptionAndPostWarning(ErrorException e, ILogger log,
                                            IWarningListener warningListener,
                                            boolean suppressAsDebugLog) {
    LogUtilities.logFunctionEntrance(log, e, log, warningListener);

    // With suppressAsDebugLog set, the warning is passed on to be logged at debug level rather
    // than posted normally.
    CoreUtils.postWarning(e, warningListener, WarningCode.GENERAL_WARNING, 101,
                          e.getLocalizedMessage(), log, suppressAsDebugLog);
    HiveJDBCExceptionUtils.logException(e, log);
  }

  /**
   * Always throws, naming the discovery mode in the message.
   */
  protected void throwUnableToDiscoverServersError(ServiceDiscoveryMode mode) throws ErrorException {
    ErrorException exception =
        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_NO_SERVERS.name(),
          new String[] { String.valueOf(mode) });
    if (null != m_cacheExp) {
      // Localizes the kept failure before attaching it as the cause, so its message reads in the
      // driver's locale.
      m_cacheExp.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
      exception.initCause(m_cacheExp);
    }

    throw exception;
  }

}
