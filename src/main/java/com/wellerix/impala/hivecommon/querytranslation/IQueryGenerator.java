package com.wellerix.impala.hivecommon.querytranslation;

import com.wellerix.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.sqlengine.parser.parsetree.IPTNode;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Generates the server's SQL from a parse tree, with the parameter values inlined.
 */
public interface IQueryGenerator
{
    String generate(IPTNode root, HiveJDBCSettings settings, ExecutionContexts contexts) throws ErrorException;
}
