package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.jdbc.core.DSDriver;
import com.wellerix.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

public class CommonUtils {
  private static final String PROTOCOL_SSL = "SSL";

  /**
   * Get the SSL socket factory.
   * @param host the host to connect to.
   * @param sslSettings the SSL settings.
   * @throws ErrorException
   */
  public static SSLSocketFactory getSocketFactory(String host, SSLSettings sslSettings)
      throws ErrorException {
    SSLTransportParameters transportParams = createSSLTransportParams(sslSettings);
    if(null == transportParams) {
      throw DSDriver.s_CommonMessages.createGeneralException(
          CommonJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name());
    }

    SSLContext context = createSSLContext(transportParams, host);
    // The context keeps the SSL protocols enabled, so the factory enables the others on each socket.
    String[] protocols = removeSSLProtocols(context.getDefaultSSLParameters().getProtocols());

    SSLSocketFactory sslSocketFactory = null;

    // When certNamesMismatch is set, any host name in the server certificate is accepted.
    if(sslSettings.m_certNamesMismatch) {
      sslSocketFactory = new SSLSocketFactory(context, protocols, null,
          SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
    }
    else {
      // Otherwise the host name must pass browser-compatible verification.
      sslSocketFactory = new SSLSocketFactory(context, protocols, null,
          SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    return sslSocketFactory;
  }

  /**
   * Create an SSL transport parameters.
   * @param sslSettings ssl settings
   */
  public static SSLTransportParameters createSSLTransportParams(SSLSettings sslSettings) {
    SSLTransportParameters transportParams = new SSLTransportParameters();

    // A store and its password are applied only when the store path is non-null.
    if (null != sslSettings.m_sslKeyStore) {
      transportParams.setKeyStore(sslSettings.m_sslKeyStore, sslSettings.m_sslKeyStorePwd);
    }

    if (null != sslSettings.m_sslTrustStore) {
      transportParams.setTrustStore(sslSettings.m_sslTrustStore, sslSettings.m_sslTrustStorePwd);
    }

    // Client authentication is always off here, whatever the settings say.
    transportParams.requireClientAuth(false);

    transportParams.allowSelfSigned(sslSettings.m_allowSelfSigned);
    transportParams.certNamesMismatch(sslSettings.m_certNamesMismatch);
    transportParams.hostNameInSAN(sslSettings.m_hostNameInSAN);

    return transportParams;
  }

  /**
   * Get SSLContext using the specified transport parameters.
   * @param transportParams ssl transport paramters.
   * @param host host
   * @throws ErrorException when fail to create SSL Context.
   */
  private static SSLContext createSSLContext(SSLTransportParameters transportParams, String host)
    throws ErrorException {
    try {
      SSLContext context = SSLContext.getInstance(transportParams.getProtocol());

      // Stays null when no key store is set, so no key managers are passed to the context.
      KeyManager[] keyManagers = null;
      if(transportParams.isKeyStoreSet) {
        // Set up key manager factory to use our key store
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(transportParams.getKeyManagerType());
        KeyStore keyStore = KeyStore.getInstance(transportParams.getKeyStoreType());

        // The same password opens the key store and unlocks its keys. A null password loads the
        // store without checking its integrity.
        char[] keyPassword = null;
        if(null != transportParams.getKeyPass()) {
          keyPassword = transportParams.getKeyPass().toCharArray();
        }

        try (FileInputStream keyStoreInputStream = new FileInputStream(transportParams.getKeyStore())) {
          keyStore.load(keyStoreInputStream, keyPassword);
        }
        kmf.init(keyStore, keyPassword);

        keyManagers = kmf.getKeyManagers();
      }

      // Initialize the SSLContext to work with our key managers.
      context.init(keyManagers, new TrustManager[] {new DSTrustManager(transportParams, host)},
          null);

      SSLEngine engine = context.createSSLEngine();
      engine.setEnabledProtocols(removeSSLProtocols(engine.getEnabledProtocols()));

      return context;
    }
    catch (Exception e) {
      // Any failure, including a missing key store file or a wrong password, is wrapped with the
      // original as its cause.
      ErrorException errorException =
          DSDriver.s_CommonMessages.createGeneralException(
              CommonJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessage());
      errorException.initCause(e);
      throw errorException;
    }
  }

  /**
   * Filter out the protocols whose names contain "SSL".
   * @param protocols a list of protocols to filter.
   * @return an array of acceptable protocols.
   */
  private static String [] removeSSLProtocols(String [] protocols) {
    List<String> filteredProtocols = new ArrayList<String>();

    for (String protocol : protocols) {
      // The match ignores case and dropping null entries. For example, {"SSLv3", "TLSv1.2",
      // "SSLv2Hello"} becomes {"TLSv1.2"}.
      if(null != protocol && !protocol.toUpperCase().contains(PROTOCOL_SSL)) {
        filteredProtocols.add(protocol);
      }
    }

    // The result may be empty if every protocol contained SSL.
    return filteredProtocols.toArray(new String[filteredProtocols.size()]);
  }

}
