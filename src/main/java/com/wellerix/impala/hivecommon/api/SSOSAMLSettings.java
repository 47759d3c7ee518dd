package com.wellerix.impala.hivecommon.api;

/**
 * The browser sign-in settings: SAML SSO (AuthMech 4), and the local port and browser wait of the
 * OAuth browser flow (AuthMech 5).
 */
public class SSOSAMLSettings
{
    /**
     * The local port that receives the browser's answer; 0: a free one (for OAuth: 8020 to 8024).
     */
    public int m_ssoLocalPort;

    /**
     * The browser wait in milliseconds; 0 waits without limit.
     */
    public int m_ssoBrowserTimeout;

    /**
     * Whether the first sign-in waits the whole m_ssoBrowserTimeout, without the time of the
     * request that got the redirect.
     */
    public boolean m_ssoBrowserTimeoutPrecedence;

    /**
     * The sign-ins tried in a row before giving up; 0 for no limit.
     */
    public int m_ssoMaxConsecutiveAuthTries;

    public boolean m_ssoTestingUseDevHeaders;

    public boolean m_ssoLogSensitiveInfoForDebug;
}
