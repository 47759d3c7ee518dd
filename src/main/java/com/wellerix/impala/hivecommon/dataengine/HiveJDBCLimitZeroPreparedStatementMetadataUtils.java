package com.wellerix.impala.hivecommon.dataengine;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.api.IHiveClient;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Builds the query that gives the result columns of a prepared query without running it for rows.
 */
public class HiveJDBCLimitZeroPreparedStatementMetadataUtils
{
    /**
     * @return The query wrapped so that it returns its columns and no rows.
     */
    public static String nativeLimitZeroQueryBuilder(String query, IHiveClient client, HiveJDBCSettings settings)
        throws ErrorException
    {
        // A trailing ";" would end up inside the parentheses. Example: "SELECT a FROM t;;" becomes
        // "SELECT * FROM (SELECT a FROM t) limit_zero_query LIMIT 0".
        return "SELECT * FROM (" + query.trim().replaceAll(";+$", "") + ") limit_zero_query LIMIT 0";
    }
}
