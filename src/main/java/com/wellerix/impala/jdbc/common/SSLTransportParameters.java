/*
 * Holds the key-store, trust-store and certificate-check settings that a transport reads when it
 * builds its SSL context. Callers fill it in through the setters and read it back through the
 * getters. Setting the key store also raises isKeyStoreSet, which a caller can test to learn
 * whether client key material was supplied; the trust store has no such flag. The protocol, the
 * key-manager algorithm and the store types are not stored but come from fixed or platform
 * defaults.
 */
package com.wellerix.impala.jdbc.common;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

/**
 * The parameters used to build the SSL context of a transport: the key store, the trust store
 * and how the server certificate is checked.
 */
public class SSLTransportParameters
{
    /**
     * True once a client key store is set.
     */
    public boolean isKeyStoreSet = false;

    private String m_keyStore;

    private String m_keyPass;

    private String m_trustStore;

    private String m_trustStorePass;

    private boolean m_allowSelfSigned;

    private boolean m_certNamesMismatch;

    private boolean m_hostNameInSAN;

    public void setKeyStore(String keyStore, String keyPass)
    {
        m_keyStore = keyStore;
        m_keyPass = keyPass;
        // The flag is set even when keyStore is null, so it records the call rather than a usable
        // path.
        isKeyStoreSet = true;
    }

    public void setTrustStore(String trustStore, String trustStorePass)
    {
        m_trustStore = trustStore;
        m_trustStorePass = trustStorePass;
    }

    public void requireClientAuth(boolean require)
    {
    }

    public void allowSelfSigned(boolean allow)
    {
        m_allowSelfSigned = allow;
    }

    public void certNamesMismatch(boolean allow)
    {
        m_certNamesMismatch = allow;
    }

    public void hostNameInSAN(boolean require)
    {
        m_hostNameInSAN = require;
    }

    public String getProtocol()
    {
        // A fixed protocol name that no setter changes.
        return "TLS";
    }

    public String getKeyManagerType()
    {
        // The platform default, taken from the ssl.KeyManagerFactory.algorithm security property.
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public String getKeyStore()
    {
        return m_keyStore;
    }

    public String getKeyPass()
    {
        return m_keyPass;
    }

    public String getKeyStoreType()
    {
        // Key and trust stores both use the platform default type from the keystore.type security
        // property.
        return KeyStore.getDefaultType();
    }

    public String getKeyStoreProvider()
    {
        // The default provider of the key store type is used.
        return null;
    }

    public String getTrustStore()
    {
        return m_trustStore;
    }

    public String getTrustStorePass()
    {
        return m_trustStorePass;
    }

    public String getTrustStoreType()
    {
        return KeyStore.getDefaultType();
    }

    public boolean getAllowSelfSigned()
    {
        return m_allowSelfSigned;
    }

    public boolean getCertNamesMismatch()
    {
        return m_certNamesMismatch;
    }

    public boolean getHostNameInSAN()
    {
        return m_hostNameInSAN;
    }
}
