// A stand-in for the Impala server, not Impala: the server side of SASL PLAIN (RFC 4616), which the
// JDK lacks. It checks the user name and the password against those the server was started with.
package com.wellerix.impala.stubs;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public final class PlainSaslServer implements SaslServer, SaslServerFactory
{
    /** Properties of the server definition: the user name and the password to accept (unset: any). */
    static final String USER = "standin.user";

    static final String PASSWORD = "standin.password";

    private static final String PROVIDER = "StandInSaslPlain";

    private final Map<String, ?> m_props;

    private String m_user;

    /** The factory, as the SASL framework creates it. */
    public PlainSaslServer()
    {
        m_props = null;
    }

    private PlainSaslServer(Map<String, ?> in_props)
    {
        m_props = in_props;
    }

    /** Makes PLAIN known to javax.security.sasl.Sasl, once per JVM. */
    @SuppressWarnings("deprecation")
    static synchronized void register()
    {
        if (null == Security.getProvider(PROVIDER))
        {
            Provider p = new Provider(PROVIDER, 1.0, "SASL PLAIN server of the stand-in Impala server")
            {
                private static final long serialVersionUID = 1L;
            };
            p.put("SaslServerFactory.PLAIN", PlainSaslServer.class.getName());
            Security.addProvider(p);
        }
    }

    @Override
    public SaslServer createSaslServer(
        String in_mechanism, String in_protocol, String in_serverName, Map<String, ?> in_props, CallbackHandler in_cbh)
    {
        return "PLAIN".equals(in_mechanism) ? new PlainSaslServer(in_props) : null;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> in_props)
    {
        return new String[] {"PLAIN"};
    }

    @Override
    public String getMechanismName()
    {
        return "PLAIN";
    }

    @Override
    public byte[] evaluateResponse(byte[] in_response) throws SaslException
    {
        // authzid NUL authcid NUL passwd
        String[] parts = new String(in_response, StandardCharsets.UTF_8).split("\u0000", -1);
        if (3 != parts.length)
        {
            throw new SaslException("Malformed PLAIN response");
        }
        Object user = null == m_props ? null : m_props.get(USER);
        Object password = null == m_props ? null : m_props.get(PASSWORD);
        if ((null != user && !user.equals(parts[1])) || (null != password && !password.equals(parts[2])))
        {
            throw new SaslException("Authentication failed for user " + parts[1]);
        }
        m_user = parts[0].isEmpty() ? parts[1] : parts[0];
        return new byte[0];
    }

    @Override
    public boolean isComplete()
    {
        return null != m_user;
    }

    @Override
    public String getAuthorizationID()
    {
        return m_user;
    }

    @Override
    public byte[] unwrap(byte[] in_incoming, int in_offset, int in_len)
    {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    @Override
    public byte[] wrap(byte[] in_outgoing, int in_offset, int in_len)
    {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    @Override
    public Object getNegotiatedProperty(String in_name)
    {
        return Sasl.QOP.equals(in_name) ? "auth" : null;
    }

    @Override
    public void dispose()
    {
    }
}
