package com.wellerix.impala.hivecommon;

import com.wellerix.impala.jdbc42.internal.apache.http.HttpResponse;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpVersion;
import com.wellerix.impala.jdbc42.internal.apache.http.entity.ByteArrayEntity;
import com.wellerix.impala.jdbc42.internal.apache.http.message.BasicHttpResponse;

import java.nio.charset.StandardCharsets;

/**
 * HTTP error emulation for one API call (testing, the HttpErrorEmulation connection property): the
 * first m_count attempts of the call get an HTTP error made by the driver instead of reaching the
 * server.
 */
public class HttpErrorEmulationSettings
{
    /**
     * The number of attempts of the call so far.
     */
    public int m_apiIndex;

    private final int m_httpCode;

    private final int m_count;

    /**
     * The Retry-After value in seconds, -1 for none.
     */
    private final int m_retryAfter;

    public HttpErrorEmulationSettings(int httpCode, int count, int retryAfter)
    {
        m_httpCode = httpCode;
        m_count = count;
        m_retryAfter = retryAfter;
    }

    /**
     * The bound is inclusive: with m_count 2, m_apiIndex 0, 1 and 2 all emulate an error and 3
     * does not.
     */
    public boolean shouldEmulateError()
    {
        return m_apiIndex <= m_count;
    }

    public HttpResponse populateEmulatedHttpResponse()
    {
        String message = "Emulated HTTP error " + m_httpCode;
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, m_httpCode, message);
        // A Retry-After of 0 is still sent. Only negative values omit the header.
        if (0 <= m_retryAfter)
        {
            response.setHeader("Retry-After", String.valueOf(m_retryAfter));
        }
        // The same message goes into the status line, this header and the body.
        response.setHeader("X-ThriftServer-Error-Message", message);
        response.setEntity(new ByteArrayEntity(message.getBytes(StandardCharsets.UTF_8)));
        return response;
    }
}
