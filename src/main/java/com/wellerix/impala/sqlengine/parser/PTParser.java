package com.wellerix.impala.sqlengine.parser;

import com.wellerix.impala.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The SQL parser. The Impala driver sends its queries as written and builds no parse trees.
 */
public class PTParser
{
    /**
     * @return The parse tree of the query, or null when the query is not parsed.
     */
    public static IPTNode parse(String sql, DefaultLimitChecker limitChecker) throws ErrorException
    {
        // Always null, whatever the query, so callers must treat null as "send as written".
        return null;
    }
}
