package com.wellerix.impala.hivecommon.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The request that the sign-in pages make the browser send to the driver's local port, read as its
 * parameters: those of the query of the request line and those of a form body.
 */
public abstract class HiveJDBCBrowserServerResponse
{
    private final Map<String, String> m_parameters = new HashMap<String, String>();

    HiveJDBCBrowserServerResponse(InputStream in) throws IOException
    {
        // The request line is "method target version"; only a '?' query in the target is parsed.
        String[] requestLine = readLine(in).split(" ");
        if (1 < requestLine.length && requestLine[1].contains("?"))
        {
            parse(requestLine[1].substring(requestLine[1].indexOf('?') + 1));
        }
        int length = 0;
        // Headers end at the first empty line; end of stream also reads as an empty line, which
        // ends the loop.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            // Header names match case-insensitively, and a later Content-Length replaces an
            // earlier one. Without one, the body is empty.
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
            {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        // Throws EOFException if the stream ends before the announced length.
        new DataInputStream(in).readFully(body);
        parse(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * @return True when the answer carries what the sign-in needs.
     */
    abstract boolean isSuccess();

    boolean hasParameters()
    {
        return !m_parameters.isEmpty();
    }

    String getParameter(String name)
    {
        return m_parameters.get(name);
    }

    private void parse(String encoded) throws IOException
    {
        for (String pair : encoded.split("&"))
        {
            // A limit of 2 keeps any '=' inside the value. Pairs without '=' are skipped, and body
            // parameters overwrite query parameters of the same name.
            String[] nameValue = pair.split("=", 2);
            if (2 == nameValue.length)
            {
                m_parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        // Both CRLF and LF end a line. Bytes become chars one by one, with no UTF-8 decoding.
        for (int c = in.read(); -1 != c && '\n' != c; c = in.read())
        {
            if ('\r' != c)
            {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
