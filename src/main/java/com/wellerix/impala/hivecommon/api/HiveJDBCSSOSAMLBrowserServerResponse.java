package com.wellerix.impala.hivecommon.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * The answer of the SAML SSO pages: the token (parameter "token") and a message ("msg").
 */
public class HiveJDBCSSOSAMLBrowserServerResponse extends HiveJDBCBrowserServerResponse
{
    HiveJDBCSSOSAMLBrowserServerResponse(InputStream in) throws IOException
    {
        super(in);
    }

    public String getToken()
    {
        return getParameter("token");
    }

    public String getMsg()
    {
        return getParameter("msg");
    }

    @Override
    boolean isSuccess()
    {
        // Unlike the OAuth answer, an empty token counts as failure.
        return null != getToken() && !getToken().isEmpty();
    }
}
