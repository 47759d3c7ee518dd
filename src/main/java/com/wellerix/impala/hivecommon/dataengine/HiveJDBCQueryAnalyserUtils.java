/*
 * Recognises, by whole-statement regular expressions, USE CATALOG, SET CATALOG and USE, and
 * extracts the one name each carries with a single layer of backquotes or double quotes removed; a
 * query that does not match gives null. removeWithExpression steps over a leading list of common
 * table expressions, using the quote-aware parenthesis matcher of CoreUtils, and returns the main
 * statement.
 */
package com.wellerix.impala.hivecommon.dataengine;

import com.wellerix.impala.hivecommon.core.CoreUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the statements that change the current catalog or schema, and CTE prefixes.
 */
public class HiveJDBCQueryAnalyserUtils
{
    /**
     * Case-insensitive and anchored to the whole text, with an optional trailing semicolon; "use
     * catalog `main`;" captures "`main`".
     */
    private static final Pattern USE_CATALOG =
        Pattern.compile("(?is)^\\s*USE\\s+CATALOG\\s+([^\\s;]+)\\s*;?\\s*$");

    private static final Pattern SET_CATALOG =
        Pattern.compile("(?is)^\\s*SET\\s+CATALOG\\s+([^\\s;=]+)\\s*;?\\s*$");

    /**
     * Matches one CTE header up to and including its opening parenthesis: an optional RECURSIVE, a
     * name, an optional column list, AS and "(".
     */
    private static final Pattern CTE_HEADER =
        Pattern.compile("(?is)\\s*(RECURSIVE\\s+)?[^\\s(,]+\\s*(\\([^)]*\\))?\\s*AS\\s*\\(");

    private static final Pattern USE = Pattern.compile("(?is)^\\s*USE\\s+([^\\s;]+)\\s*;?\\s*$");

    public static boolean isUseCatalogStatement(String query)
    {
        return USE_CATALOG.matcher(query).matches();
    }

    public static String analyzeUseCatalogStatement(String query)
    {
        return analyze(USE_CATALOG, query);
    }

    public static boolean isSetDatabricksCatalogStatement(String query)
    {
        return SET_CATALOG.matcher(query).matches();
    }

    public static String analyzeSetDatabricksCatalogStatement(String query)
    {
        return analyze(SET_CATALOG, query);
    }

    public static boolean isUseStatement(String query)
    {
        return USE.matcher(query).matches();
    }

    public static String analyzeUseStatement(String query)
    {
        return analyze(USE, query);
    }

    /**
     * Removes the leading "WITH name [(columns)] AS (...)[, ...]" list and returns the statement
     * that follows it.
     */
    public static String removeWithExpression(String query)
    {
        // Scanning starts after the first four characters, so the caller must already know the
        // query begins with WITH. For "WITH a AS (SELECT 1), b AS (SELECT 2) SELECT * FROM b" the
        // loop skips both bodies and returns "SELECT * FROM b".
        int i = "WITH".length();
        Matcher header = CTE_HEADER.matcher(query);
        while (header.region(i, query.length()).lookingAt())
        {
            // header.end() - 1 is the index of the header's opening parenthesis.
            i = CoreUtils.skipParentheses(query, header.end() - 1);
            if (i < 0)
            {
                // An unclosed body leaves the query unchanged.
                return query;
            }
            while (i < query.length() && Character.isWhitespace(query.charAt(i)))
            {
                ++i;
            }
            if (i >= query.length() || ',' != query.charAt(i))
            {
                return query.substring(i).trim();
            }
            ++i;
        }
        // Reached when no header matches at the current position, including right after a comma;
        // the whole query is returned.
        return query;
    }

    private static String analyze(Pattern pattern, String query)
    {
        Matcher m = pattern.matcher(query);
        // The leading and trailing quote are removed independently, so `sales` gives sales.
        return m.matches() ? m.group(1).replaceAll("^[`\"]|[`\"]$", "") : null;
    }
}
