package com.wellerix.impala.hivecommon;

/**
 * The authentication mechanisms; the AuthMech connection property is the ordinal.
 */
public enum AuthMech
{
    /**
     * Order matters: the AuthMech property value is the ordinal, so inserting or reordering
     * constants changes what existing settings mean.
     */
    NO_AUTHENTICATION,
    SASL_KERBEROS,
    USER_NAME,
    USER_NAME_AND_PASSWORD,
    SAML_2_0,
    OAUTH_2
}
