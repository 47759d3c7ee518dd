package com.wellerix.impala.jdbc.common;

/**
 * The SSL settings of a connection, as given by the connection properties.
 */
public class SSLSettings
{
    /**
     * These public fields are copied from the connection properties, and nothing here checks them.
     */
    public String m_sslKeyStore;

    public String m_sslKeyStorePwd;

    public String m_sslTrustStore;

    public String m_sslTrustStorePwd;

    public boolean m_allowSelfSigned;

    public boolean m_certNamesMismatch;

    public boolean m_hostNameInSAN;
}
