/*
 * Removes SQL comments from one query in a single left-to-right scan that tracks quoted runs, so
 * comment markers inside quotes stay as text; in_query must not be null.
 */
package com.wellerix.impala.jdbc.utils;

/**
 * Helpers that look at the text of a single SQL query.
 */
public class ParseQueryUtils
{
    /**
     * Returns the query without its line and block comments; quoted text is kept.
     */
    public static String parseCommentsOnSingleQuery(String in_query)
    {
        StringBuilder out = new StringBuilder(in_query.length());
        char quote = 0;
        for (int i = 0; i < in_query.length(); ++i)
        {
            char c = in_query.charAt(i);
            char next = (i + 1 < in_query.length()) ? in_query.charAt(i + 1) : 0;
            if (0 != quote)
            {
                if ('\\' == c && 0 != next)
                {
                    out.append(c);
                    // An escaped character is copied with its backslash and skipped, so an escaped
                    // quote does not close the quoted run.
                    c = in_query.charAt(++i);
                }
                else if (c == quote)
                {
                    quote = 0;
                }
            }
            else if ('\'' == c || '"' == c || '`' == c)
            {
                quote = c;
            }
            else if ('-' == c && '-' == next)
            {
                int end = in_query.indexOf('\n', i);
                // Stopping one before the newline lets the loop's ++i land on it, so the newline
                // is kept: "a -- x\nb" gives "a \nb".
                i = (-1 == end) ? in_query.length() : end - 1;
                continue;
            }
            else if ('/' == c && '*' == next)
            {
                int end = in_query.indexOf("*/", i + 2);
                i = (-1 == end) ? in_query.length() : end + 1;
                out.append(' ');
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
