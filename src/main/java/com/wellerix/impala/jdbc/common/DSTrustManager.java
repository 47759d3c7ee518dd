/*
 * Decides whether a server's certificate chain is accepted for one host. The constructor loads the
 * configured trust store file, or passes null so the factory falls back to the JVM's default trust
 * store, and keeps the first X509 trust manager the factory yields. checkServerTrusted hands the
 * chain to that manager and may forgive a failure for a self-signed leaf when that is allowed.
 * Unless name mismatches are allowed, it then matches the host against the leaf's SAN entries or,
 * failing those, its CN.
 */
package com.wellerix.impala.jdbc.common;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificate chain of the server against the trust store of the transport
 * parameters (or the trust store of the JVM when none is set), then checks that the
 * certificate names the host.
 */
public class DSTrustManager implements X509TrustManager
{
    /**
     * Its flags are read on each server check rather than copied here, so checkServerTrusted sees
     * whatever the parameters return at that moment.
     */
    private final SSLTransportParameters m_params;

    /**
     * Compared case-insensitively against the certificate names in matches.
     */
    private final String m_host;

    private final X509TrustManager m_trustManager;

    public DSTrustManager(SSLTransportParameters params, String host) throws Exception
    {
        m_params = params;
        m_host = host;

        // Stays null when no trust store path is set; factory.init(null) then uses the JVM's
        // default trust store.
        KeyStore trustStore = null;
        if (null != params.getTrustStore())
        {
            trustStore = KeyStore.getInstance(params.getTrustStoreType());
            char[] password =
                (null == params.getTrustStorePass()) ? null : params.getTrustStorePass().toCharArray();
            // try-with-resources closes the file even when load fails on a wrong password or store
            // type.
            try (FileInputStream in = new FileInputStream(params.getTrustStore()))
            {
                trustStore.load(in, password);
            }
        }

        TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);

        // Only the first X509TrustManager in the factory's list is kept; any others are ignored.
        X509TrustManager trustManager = null;
        for (TrustManager manager : factory.getTrustManagers())
        {
            if (manager instanceof X509TrustManager)
            {
                trustManager = (X509TrustManager)manager;
                break;
            }
        }
        m_trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        m_trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        try
        {
            m_trustManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
            // A failure is forgiven only when self-signed certificates are allowed and chain[0],
            // the leaf, is valid now and verifies with its own public key; any other failure is
            // rethrown unchanged.
            if (!m_params.getAllowSelfSigned() || !isSelfSigned(chain[0]))
            {
                throw e;
            }
        }

        // Runs after the trust check, including for a forgiven self-signed chain, so such a
        // certificate must still name the host.
        if (!m_params.getCertNamesMismatch())
        {
            checkHostName(chain[0]);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return m_trustManager.getAcceptedIssuers();
    }

    private static boolean isSelfSigned(X509Certificate cert)
    {
        try
        {
            cert.checkValidity();
            // Returns true only if the signature verifies with the certificate's own key; an
            // expired or not-yet-valid date from checkValidity also gives false.
            cert.verify(cert.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private void checkHostName(X509Certificate cert) throws CertificateException
    {
        List<String> names = new ArrayList<String>();
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (null != altNames)
        {
            for (List<?> altName : altNames)
            {
                // 2 is a DNS name, 7 an IP address.
                Object type = altName.get(0);
                if (Integer.valueOf(2).equals(type) || Integer.valueOf(7).equals(type))
                {
                    names.add(altName.get(1).toString());
                }
            }
        }

        // CN is only a fallback, used when the SAN has no DNS or IP entry and the SAN-only option
        // is off; if names stays empty, the loop below finds nothing and the exception lists [].
        if (names.isEmpty() && !m_params.getHostNameInSAN())
        {
            try
            {
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
                {
                    if ("CN".equalsIgnoreCase(rdn.getType()))
                    {
                        names.add(rdn.getValue().toString());
                    }
                }
            }
            catch (Exception e)
            {
                // A subject that LdapName cannot parse is reported as a certificate failure.
                throw new CertificateException(e);
            }
        }

        for (String name : names)
        {
            if (matches(name))
            {
                return;
            }
        }
        throw new CertificateException(
            "The host name " + m_host + " does not match the names of the server certificate " + names);
    }

    private boolean matches(String name)
    {
        // Locale.ROOT keeps case folding independent of the default locale.
        String host = m_host.toLowerCase(Locale.ROOT);
        name = name.toLowerCase(Locale.ROOT);
        // A wildcard covers exactly one leftmost label: for *.example.com, host db.example.com has
        // its first dot at 2 and suffix .example.com, which matches; a.b.example.com gives
        // .b.example.com and fails, and example.com gives .com and fails.
        if (name.startsWith("*."))
        {
            int dot = host.indexOf('.');
            // 0 < dot rejects hosts with no dot (-1) or a leading dot (0).
            return (0 < dot) && host.substring(dot).equals(name.substring(1));
        }
        return name.equals(host);
    }
}
