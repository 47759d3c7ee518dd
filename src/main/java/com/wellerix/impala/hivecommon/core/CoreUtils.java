package com.wellerix.impala.hivecommon.core;

import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.WarningCode;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the Hive connection, statement and query executor.
 */
public class CoreUtils
{
    /**
     * The word boundary keeps names such as "XVALUES(" from matching. m.end() - 1 is the index of
     * the "(".
     */
    private static final Pattern VALUES = Pattern.compile("(?i)\\bVALUES\\s*\\(");

    /**
     * Parses "//host[:port][/schema][;Property=Value]..." into Host, Port, Schema and the named
     * properties. Returns false if the text does not have that form.
     */
    public static boolean parseSubName(String subName, Properties info)
    {
        // Example: "//h:10000/db;AuthMech=3" gives Host h, Port 10000, Schema db and AuthMech 3.
        // When this returns false, info may already hold some of these entries.
        if (null == subName || !subName.startsWith("//"))
        {
            return false;
        }
        String[] parts = subName.substring(2).split(";");
        String address = parts[0];
        int slash = address.indexOf('/');
        if (0 <= slash)
        {
            // A trailing slash, as in "//h/", sets no Schema.
            if (slash + 1 < address.length())
            {
                info.put("Schema", address.substring(slash + 1));
            }
            address = address.substring(0, slash);
        }
        int colon = address.lastIndexOf(':');
        if (0 <= colon)
        {
            String port = address.substring(colon + 1);
            // An empty or non-numeric port, as in "//h:" or "//h:x", rejects the whole text.
            if (!port.matches("\\d+"))
            {
                return false;
            }
            info.put("Port", port);
            address = address.substring(0, colon);
        }
        if (address.isEmpty())
        {
            return false;
        }
        info.put("Host", address);
        for (int i = 1; i < parts.length; ++i)
        {
            if (parts[i].trim().isEmpty())
            {
                continue;
            }
            int eq = parts[i].indexOf('=');
            // A part with no "=", or one that starts with "=", rejects the text. Empty parts
            // between ";;" are skipped.
            if (eq <= 0)
            {
                return false;
            }
            // Only the key is trimmed. A later duplicate key overwrites an earlier one.
            info.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
        }
        return true;
    }

    /**
     * Counts the parameter markers of a query, ignoring those in literals, quoted names and
     * comments.
     */
    public static int parameterCounter(String query)
    {
        int count = 0;
        // Example: "SELECT '?', ? -- ?" counts 1.
        for (int i = nextMarker(query, 0); 0 <= i; i = nextMarker(query, i + 1))
        {
            ++count;
        }
        return count;
    }

    /**
     * Returns the index of the next parameter marker at or after from, or -1.
     */
    private static int nextMarker(String query, int from)
    {
        int len = query.length();
        for (int i = from; i < len; ++i)
        {
            char c = query.charAt(i);
            if ('?' == c)
            {
                return i;
            }
            if ('\'' == c || '"' == c || '`' == c)
            {
                // Inside quotes a backslash skips the next character, except inside backticks. An
                // unclosed quote runs to the end, so no more markers are found.
                for (++i; i < len && c != query.charAt(i); ++i)
                {
                    if ('\\' == query.charAt(i) && '`' != c)
                    {
                        ++i;
                    }
                }
            }
            else if ('-' == c && query.startsWith("--", i))
            {
                // A line comment with no newline after it runs to the end of the text.
                i = query.indexOf('\n', i);
                if (i < 0)
                {
                    return -1;
                }
            }
            else if ('/' == c && query.startsWith("/*", i))
            {
                i = query.indexOf("*/", i + 2);
                if (i < 0)
                {
                    return -1;
                }
                ++i;
            }
        }
        return -1;
    }

    /**
     * Posts an error as a warning on the listener, or only logs it at debug level when
     * suppressAsDebugLog is set.
     *
     * @param message The key of the warning's message, or its text; the error's own message is
     *                the warning's text.
     */
    public static void postWarning(
        ErrorException e,
        IWarningListener warningListener,
        WarningCode code,
        int componentId,
        String message,
        ILogger log,
        boolean suppressAsDebugLog)
    {
        LogUtilities.logFunctionEntrance(log, e, code, componentId, message);
        // The message is loaded before it is read, so the warning and the debug log carry the
        // localized text.
        e.loadMessage(warningListener.getMessageSource(), warningListener.getLocale());
        if (suppressAsDebugLog)
        {
            LogUtilities.logDebug(e.getMessage(), log);
        }
        else
        {
            warningListener.postWarning(code, e.getMessage());
        }
    }

    /**
     * Fills the markers of a query with the values of the next parameter set, as literals.
     */
    public static String buildQueryWithParameters(String query, Iterator<ExecutionContext> contexts)
        throws ErrorException
    {
        // This takes exactly one parameter set from contexts. Markers beyond the set's inputs stay
        // as "?", and extra inputs are ignored.
        if (!contexts.hasNext())
        {
            return query;
        }
        List<ParameterInputValue> inputs = contexts.next().getInputs();
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int param = 0;
        for (int i = nextMarker(query, 0); 0 <= i && param < inputs.size(); i = nextMarker(query, i + 1))
        {
            sb.append(query, start, i).append(toLiteral(inputs.get(param++).getData()));
            start = i + 1;
        }
        return sb.append(query.substring(start)).toString();
    }

    /**
     * Makes one INSERT of all parameter sets, one VALUES row per set. A query whose markers are not
     * all in its VALUES row takes one parameter set only.
     */
    public static String buildInsertQueryWithParameters(String query, Iterator<ExecutionContext> contexts)
        throws ErrorException
    {
        Matcher m = VALUES.matcher(query);
        int open = m.find() ? m.end() - 1 : -1;
        int end = (0 <= open) ? skipParentheses(query, open) : -1;
        // The batch form is used only when every marker of the query lies inside the VALUES
        // parentheses. Example: "INSERT INTO t VALUES (?, ?)" has 2 markers both in and out of the
        // row.
        if (end < 0 || parameterCounter(query.substring(open, end)) != parameterCounter(query))
        {
            String single = buildQueryWithParameters(query, contexts);
            // A query of the single form cannot take more than one parameter set.
            if (contexts.hasNext())
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());
            }
            return single;
        }
        String row = query.substring(open, end);
        StringBuilder sb = new StringBuilder(query.substring(0, open));
        while (contexts.hasNext())
        {
            // Each row uses one parameter set. Example: with sets (1, 'a') and (2, 'b'), the query
            // becomes "INSERT INTO t VALUES (1, 'a'), (2, 'b')".
            sb.append(buildQueryWithParameters(row, contexts)).append(contexts.hasNext() ? ", " : "");
        }
        return sb.append(query.substring(end)).toString();
    }

    /**
     * Makes one UPDATE per parameter set.
     */
    public static List<String> buildUpdateQueryWithParameters(String query, Iterator<ExecutionContext> contexts)
        throws ErrorException
    {
        List<String> queries = new ArrayList<String>();
        // An empty iterator gives an empty list.
        while (contexts.hasNext())
        {
            queries.add(buildQueryWithParameters(query, contexts));
        }
        return queries;
    }

    /**
     * Returns the index after the parenthesis that closes the one at open, or -1; quoted text is
     * skipped.
     */
    public static int skipParentheses(String query, int open)
    {
        // open must index a "(". Quoting follows the same backslash rule as nextMarker.
        int depth = 0;
        char quote = 0;
        for (int i = open; i < query.length(); ++i)
        {
            char c = query.charAt(i);
            if (0 != quote)
            {
                i += ('\\' == c && '`' != quote) ? 1 : 0;
                quote = (c == quote) ? 0 : quote;
            }
            else if ('\'' == c || '"' == c || '`' == c)
            {
                quote = c;
            }
            else if ('(' == c)
            {
                ++depth;
            }
            else if (')' == c && 0 == --depth)
            {
                return i + 1;
            }
        }
        return -1;
    }

    private static String toLiteral(DataWrapper data)
    {
        Object value = data.getObject();
        if (data.isNull() || null == value)
        {
            return "NULL";
        }
        if (value instanceof BigDecimal)
        {
            // toPlainString avoids exponents: 1E+3 is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean)
        {
            return value.toString();
        }
        if (value instanceof byte[])
        {
            // Bytes are written as a hex literal. Example: {10, 27} becomes unhex('0A1B').
            StringBuilder hex = new StringBuilder("unhex('");
            for (byte b : (byte[]) value)
            {
                hex.append(String.format("%02X", b));
            }
            return hex.append("')").toString();
        }
        // Backslashes are escaped first, so the backslash added before a quote is not doubled.
        // Example: it's becomes 'it\'s'.
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
