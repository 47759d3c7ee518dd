// A stand-in for the Impala server, not Impala: SASL GSSAPI (Kerberos) on the binary transport, with
// the JDK's GSSAPI SaslServer inside a JAAS login of the service principal from its keytab.
package com.wellerix.impala.stubs;

import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TSaslServerTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransport;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TTransportFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;

final class KerberosTransportFactory extends TTransportFactory
{
    private final TSaslServerTransport.Factory m_sasl = new TSaslServerTransport.Factory();

    private final Subject m_subject;

    /** Logs in in_principal (service/host@REALM) from the keytab file in_keytab. */
    KerberosTransportFactory(String in_principal, String in_keytab) throws LoginException
    {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("principal", in_principal);
        options.put("keyTab", in_keytab);
        options.put("useKeyTab", "true");
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        LoginContext login = new LoginContext("stand-in", new Subject(), null, new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String in_name)
            {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                    options)};
            }
        });
        login.login();
        m_subject = login.getSubject();
        String[] names = in_principal.split("[/@]");
        m_sasl.addServerDefinition("GSSAPI", names[0], names[1], Collections.singletonMap(Sasl.QOP, "auth"),
            callbacks -> {
                for (Callback c : callbacks)
                {
                    if (c instanceof AuthorizeCallback)
                    {
                        AuthorizeCallback authorize = (AuthorizeCallback) c;
                        authorize.setAuthorized(
                            authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                    }
                }
            });
    }

    /** The SASL handshake of a new connection, as the service principal. */
    @Override
    public TTransport getTransport(TTransport in_base) throws TTransportException
    {
        try
        {
            return Subject.doAs(m_subject, (PrivilegedExceptionAction<TTransport>) () -> m_sasl.getTransport(in_base));
        }
        catch (PrivilegedActionException e)
        {
            throw (TTransportException) e.getException();
        }
    }
}
