package com.wellerix.impala.sqlengine.parser.parsetree;

/**
 * A node of a parse tree built by PTParser.
 */
public interface IPTNode
{
}
