/*
 * Marks a java.sql.Array type for the factory API and adds no members.
 */
package com.wellerix.impala.dsi.dataengine.interfaces.future;

import java.sql.Array;

public interface IJDBCArray extends Array
{
}
