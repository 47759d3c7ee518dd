/*
 * Wraps another HttpClient and forwards every call to it, with one addition: each of the eight
 * execute overloads first attaches this wrapper's shared HttpParams to the request. Those params
 * exist only once getParams has been called or m_params has been assigned directly. getParams
 * builds them lazily, with HTTP/1.1 and a UTF-8 content charset. Until then execute leaves
 * requests untouched, so a caller that wants those defaults must call getParams before executing.
 * close closes the wrapped client only when it is a CloseableHttpClient.
 */
package com.wellerix.impala.jdbc.http.extention;

import com.wellerix.impala.jdbc42.internal.apache.http.HttpHost;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpRequest;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpResponse;
import com.wellerix.impala.jdbc42.internal.apache.http.HttpVersion;
import com.wellerix.impala.jdbc42.internal.apache.http.client.ClientProtocolException;
import com.wellerix.impala.jdbc42.internal.apache.http.client.HttpClient;
import com.wellerix.impala.jdbc42.internal.apache.http.client.ResponseHandler;
import com.wellerix.impala.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.wellerix.impala.jdbc42.internal.apache.http.conn.ClientConnectionManager;
import com.wellerix.impala.jdbc42.internal.apache.http.params.BasicHttpParams;
import com.wellerix.impala.jdbc42.internal.apache.http.params.HttpParams;
import com.wellerix.impala.jdbc42.internal.apache.http.params.HttpProtocolParams;
import com.wellerix.impala.jdbc42.internal.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Extend HttpClient.
 * Primary reason: Add setParams for all API execute functions
 */
public class ExtendedHttpClient implements HttpClient
{
    public ExtendedHttpClient(HttpClient client)
    {
        // The delegate is stored as given and receives every execute, getConnectionManager and
        // close call.
        m_client = client;
    }

    @Override
    public HttpParams getParams()
    {
        // Built on the first call and reused afterwards. Any change a caller makes to the returned
        // object shows up in every request executed later, since the same instance is handed to
        // each one.
        if(null == m_params)
        {
            m_params = new BasicHttpParams();
            HttpProtocolParams.setVersion(m_params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(m_params, "UTF-8");
        }
        return m_params;
    }

    @Override
    public ClientConnectionManager getConnectionManager()
    {
        return m_client.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException,
                                                               ClientProtocolException
    {
        if(null != m_params)
        {
            // While m_params is null, the request keeps whatever params it already had. Otherwise
            // setParams replaces them with the shared instance, and every overload below follows
            // the same rule.
            request.setParams(m_params);
        }
        return m_client.execute(request);
    }

    @Override
    public HttpResponse execute(
        HttpUriRequest request,
        HttpContext context
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        return m_client.execute(request, context);
    }

    @Override
    public HttpResponse execute(
        HttpHost target,
        HttpRequest request
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        return m_client.execute(target, request);
    }

    @Override
    public HttpResponse execute(
        HttpHost target,
        HttpRequest request,
        HttpContext context
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        return m_client.execute(target, request, context);
    }

    @Override
    public <T> T execute(
        HttpUriRequest request,
        ResponseHandler<? extends T> responseHandler
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        // In the response-handler overloads, the handler runs inside the wrapped client's execute,
        // after the params have already been attached here.
        return m_client.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(
        HttpUriRequest request,
        ResponseHandler<? extends T> responseHandler,
        HttpContext context
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        return m_client.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(
        HttpHost target,
        HttpRequest request,
        ResponseHandler<? extends T> responseHandler
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        return m_client.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(
        HttpHost target,
        HttpRequest request,
        ResponseHandler<? extends T> responseHandler,
        HttpContext context
    ) throws IOException, ClientProtocolException
    {
        if(null != m_params)
        {
            request.setParams(m_params);
        }
        return m_client.execute(target, request, responseHandler, context);
    }

    /**
     * close is not part of the HttpClient interface. With a delegate that is not a
     * CloseableHttpClient, the call does nothing and the delegate stays open.
     */
    public void close() throws IOException 
    {
        if (m_client instanceof com.wellerix.impala.jdbc42.internal.apache.http.impl.client.CloseableHttpClient) 
        {
            ((com.wellerix.impala.jdbc42.internal.apache.http.impl.client.CloseableHttpClient) m_client).close();
        }
    }

    private HttpClient m_client;
    /**
     * Public, so callers can install their own params in place of the getParams defaults. Setting
     * it back to null turns off the per-request override again.
     */
    public HttpParams  m_params;

}
