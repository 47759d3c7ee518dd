package com.wellerix.impala.hivecommon.querytranslation;

/**
 * Translates queries into the server's SQL dialect.
 */
public interface IQueryTranslator
{
}
