package com.wellerix.impala.hivecommon.api;

/**
 * The browser sign-in settings (SAML SSO and the OAuth browser flow). Filled by the SSO issue.
 */
public class SSOSAMLSettings
{
    public int m_ssoLocalPort;

    public int m_ssoBrowserTimeout;

    public boolean m_ssoBrowserTimeoutPrecedence;

    public int m_ssoMaxConsecutiveAuthTries;

    public boolean m_ssoTestingUseDevHeaders;

    public boolean m_ssoLogSensitiveInfoForDebug;
}
