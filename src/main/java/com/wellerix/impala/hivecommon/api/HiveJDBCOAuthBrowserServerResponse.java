package com.wellerix.impala.hivecommon.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * The OAuth 2.0 authorization response (the redirect to the driver's local port): the code and the
 * state, or an error.
 */
public class HiveJDBCOAuthBrowserServerResponse extends HiveJDBCBrowserServerResponse
{
    HiveJDBCOAuthBrowserServerResponse(InputStream in) throws IOException
    {
        super(in);
    }

    public String getCode()
    {
        return getParameter("code");
    }

    public String getState()
    {
        return getParameter("state");
    }

    @Override
    boolean isSuccess()
    {
        // A present code alone means success, even if empty; the state is not compared here.
        return null != getCode();
    }
}
