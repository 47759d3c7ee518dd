// A stand-in for the sign-in services (an identity provider), not one: with --sso the stand-in
// server's HTTP endpoint plays them plainly. No one is asked for a password: each sign-in page hands
// out a token at once (unless told to hold), for browser SAML SSO through the redirect to the
// driver's local port, for OAuth 2.0 through the authorization code and the token endpoint.
package com.wellerix.impala.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SAML SSO: a Thrift request without a valid token that carries X-Hive-Token-Response-Port gets a 302
 * to /sso-login with the client identifier in X-Hive-Client-Identifier; that page redirects the
 * browser to http://localhost:port/?token=..&amp;msg=.. . OAuth: /oauth/authorize redirects to the
 * redirect_uri with code and state, /oauth/token (POST) trades the code for an access token.
 */
public final class StandInSignIn
{
    private static final SecureRandom s_random = new SecureRandom();

    /** The sign-in pages shown so far (SAML login and OAuth authorize). */
    public final AtomicInteger m_signIns = new AtomicInteger();

    /** True: the sign-in pages hand out nothing, so the driver waits in vain. */
    public volatile boolean m_hold;

    /** The valid tokens, each with its SAML client identifier ("" for OAuth). */
    private final Map<String, String> m_tokens = new ConcurrentHashMap<String, String>();

    private final Set<String> m_codes = ConcurrentHashMap.newKeySet();

    StandInSignIn(HttpServer in_http)
    {
        in_http.createContext("/sso-login", this::login);
        in_http.createContext("/oauth/authorize", this::authorize);
        in_http.createContext("/oauth/token", this::token);
    }

    /**
     * True if the request has a valid token; otherwise sends the SSO redirect or a 401, which for a
     * Bearer token says, as servers do, that the token has expired.
     */
    boolean admit(HttpExchange in_exchange) throws IOException
    {
        String authorization = in_exchange.getRequestHeaders().getFirst("Authorization");
        String client = m_tokens.get(null == authorization ? "" : authorization.replaceFirst("^Bearer ", ""));
        if (null != client
            && (client.isEmpty() || client.equals(in_exchange.getRequestHeaders().getFirst("X-Hive-Client-Identifier"))))
        {
            return true;
        }
        String port = in_exchange.getRequestHeaders().getFirst("X-Hive-Token-Response-Port");
        if (null == port)
        {
            if (null != authorization && authorization.startsWith("Bearer "))
            {
                in_exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Bearer error=\"invalid_token\", error_description=\"The access token expired\"");
            }
            in_exchange.getResponseHeaders().add("X-ThriftServer-Error-Message", "Authentication failed");
            in_exchange.sendResponseHeaders(401, -1);
            return false;
        }
        String id = newToken();
        in_exchange.getResponseHeaders().add("X-Hive-Client-Identifier", id);
        redirect(in_exchange, "http://" + in_exchange.getRequestHeaders().getFirst("Host")
            + "/sso-login?port=" + port + "&client=" + id);
        return false;
    }

    /** Makes every token invalid. */
    void revoke()
    {
        m_tokens.clear();
    }

    private void login(HttpExchange in_exchange) throws IOException
    {
        Map<String, String> query = parse(in_exchange.getRequestURI().getRawQuery());
        if (!hold(in_exchange))
        {
            String token = newToken();
            m_tokens.put(token, query.get("client"));
            redirect(in_exchange, "http://localhost:" + query.get("port") + "/?token=" + token + "&msg=Signed+in");
        }
    }

    private void authorize(HttpExchange in_exchange) throws IOException
    {
        Map<String, String> query = parse(in_exchange.getRequestURI().getRawQuery());
        if (!hold(in_exchange))
        {
            String code = newToken();
            m_codes.add(code);
            redirect(in_exchange, query.get("redirect_uri") + "?code=" + code + "&state="
                + URLEncoder.encode(query.get("state"), "UTF-8"));
        }
    }

    private void token(HttpExchange in_exchange) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = in_exchange.getRequestBody())
        {
            for (int n; 0 < (n = in.read(buffer)); )
            {
                body.write(buffer, 0, n);
            }
        }
        String code = parse(new String(body.toByteArray(), StandardCharsets.UTF_8)).get("code");
        String answer = "{\"error\":\"invalid_grant\"}";
        // Only the code is checked, and each code works once. The grant type, redirect_uri and
        // client credentials are ignored, whereas an OAuth 2.0 server must verify them.
        if (null != code && m_codes.remove(code))
        {
            String token = newToken();
            m_tokens.put(token, "");
            // expires_in is always 3600, but this stub never expires a token: it stays valid until
            // revoke().
            answer = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        in_exchange.getResponseHeaders().add("Content-Type", "application/json");
        in_exchange.sendResponseHeaders(answer.startsWith("{\"error") ? 400 : 200, bytes.length);
        in_exchange.getResponseBody().write(bytes);
        in_exchange.close();
    }

    /** Counts the sign-in page; when holding, answers it with a page that leads nowhere. */
    private boolean hold(HttpExchange in_exchange) throws IOException
    {
        m_signIns.incrementAndGet();
        if (m_hold)
        {
            byte[] page = "<html><body>Signing in...</body></html>".getBytes(StandardCharsets.UTF_8);
            in_exchange.sendResponseHeaders(200, page.length);
            in_exchange.getResponseBody().write(page);
            in_exchange.close();
        }
        return m_hold;
    }

    private static void redirect(HttpExchange in_exchange, String in_location) throws IOException
    {
        in_exchange.getResponseHeaders().add("Location", in_location);
        in_exchange.sendResponseHeaders(302, -1);
        in_exchange.close();
    }

    private static String newToken()
    {
        return new BigInteger(128, s_random).toString(36);
    }

    private static Map<String, String> parse(String in_encoded) throws UnsupportedEncodingException
    {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : (null == in_encoded) ? new String[0] : in_encoded.split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            if (2 == nameValue.length)
            {
                values.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return values;
    }
}
