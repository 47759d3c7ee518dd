package com.wellerix.impala.jdbc.interfaces;

/**
 * The owner of a JDBC result set: a statement, or the metadata or array that made it.
 */
public interface IResultSetParent
{
}
