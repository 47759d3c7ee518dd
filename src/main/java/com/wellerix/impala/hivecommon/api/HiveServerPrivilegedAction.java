/*
 * Opens a Kerberos (GSSAPI) SASL Thrift transport over a given socket as a PrivilegedAction, so it
 * can run under a security context that holds the Kerberos login. The constructor only stores the
 * socket, the service name, the host FQDN, the message localization inputs and an optional user
 * credential. run builds the SASL client transport from them, opens it and keeps it in a field.
 * Callers call run first and then read the opened transport through getTransKerberos. Any failure
 * comes out as a RuntimeException carrying a localized message and the original cause.
 */
package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.support.IMessageSource;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

import org.ietf.jgss.GSSCredential;

@SuppressWarnings({ "unchecked", "rawtypes" })
class HiveServerPrivilegedAction<T> implements PrivilegedAction<T> {

  // Holds the constructor argument until run replaces it with the SASL transport it builds.
  private TTransport transKerberos;
  private TSocket m_socket;
  private String m_krbServiceName;
  private String m_krbHostFQDN;
  private IMessageSource m_messagesSource;
  private Locale m_locale;

  private GSSCredential m_userGSSCredential;

  /**
   * Constructs the privileged action object.
   */
  public HiveServerPrivilegedAction(
      TTransport transKerberos,
      TSocket socket,                 // Socket to use in kerberos transport
      String krbServiceName,          // Kerberos service name
      String krbHostFQDN,             // Kerberos host FQDN
      IMessageSource messagesSource,  // Message source for message localization
      Locale locale,                  // Locale for message localization
      GSSCredential userGSSCredential)// GSSCredential for the user
  {
    this.m_socket = socket;
    this.m_krbServiceName = krbServiceName;
    this.m_krbHostFQDN = krbHostFQDN;
    this.transKerberos = transKerberos;
    this.m_messagesSource = messagesSource;
    this.m_locale = locale;
    this.m_userGSSCredential = userGSSCredential;
  }

  /**
   * Returns the TTransport object.
   *
   * @return the transKerberos Transport object.
   */
  public TTransport getTransKerberos() {
    return transKerberos;
  }

  @Override
  public T run() {
    Map props = new HashMap();
    // Offers authentication only, integrity and confidentiality as acceptable protection levels,
    // so the server can pick any of the three.
    props.put(Sasl.QOP, "auth,auth-int,auth-conf");
    // Requires the server to authenticate too, making the handshake mutual.
    props.put(Sasl.SERVER_AUTH, "true");

    // Pass the user's GSSCredential to the SASL handshake, if one was supplied.
    if(null != m_userGSSCredential){
      props.put(Sasl.CREDENTIALS, m_userGSSCredential);
    }

    String mechanism = "GSSAPI";
    try {
      // The service name and host FQDN together name the server principal. The authorization id
      // and callback handler are left null.
      transKerberos = new TSaslClientTransport(
        mechanism,
        null,
        m_krbServiceName, // Kerberos service name
        m_krbHostFQDN,
        props,
        null,
        m_socket);
    } catch (final SaslException | TTransportException e) {
      // PrivilegedAction.run cannot throw checked exceptions, so setup failures are wrapped in an
      // unchecked exception with a localized message built around the original text.
      String errorMessage = m_messagesSource.loadMessage(m_locale,
                                                         101,
                                                         HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION.name(),
                                                         e.getMessage());
      throw new RuntimeException(errorMessage, e);
    }

    try {
      // Opening performs the SASL handshake over the socket, so Kerberos failures surface here
      // rather than at construction.
      transKerberos.open();
    } catch (TTransportException e) {
      // This will set the caught exception to be the cause of the error
      String message = e.getMessage();
      // A transport exception may have no message; a localized authentication-failed text then
      // stands in, so the wrapped message is never empty.
      if (null == message) {
        message = m_messagesSource.loadMessage(m_locale,
                                               101,
                                               HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_FAILED.name());
      }
      String errorMessage = m_messagesSource.loadMessage(m_locale,
                                                         101,
                                                         HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION.name(),
                                                         message);
      throw new RuntimeException(errorMessage, e);
    }
    // The result is always null. The opened transport is only available through getTransKerberos.
    return null;
  }
}
