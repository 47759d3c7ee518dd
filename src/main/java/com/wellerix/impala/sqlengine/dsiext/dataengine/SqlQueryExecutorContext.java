package com.wellerix.impala.sqlengine.dsiext.dataengine;

/**
 * The context handed to a query executor created by the SQL engine.
 */
public class SqlQueryExecutorContext
{
}
