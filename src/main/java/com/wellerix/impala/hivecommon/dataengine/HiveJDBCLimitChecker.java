package com.wellerix.impala.hivecommon.dataengine;

import com.wellerix.impala.sqlengine.parser.DefaultLimitChecker;

/**
 * The parser limits of HiveServer2 queries, which are the default ones.
 */
public class HiveJDBCLimitChecker extends DefaultLimitChecker
{
}
