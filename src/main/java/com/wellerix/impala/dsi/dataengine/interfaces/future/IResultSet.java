package com.wellerix.impala.dsi.dataengine.interfaces.future;

/**
 * The result set type of the factory API; every DSI result set is one, since
 * dsi.dataengine.interfaces.IResultSet extends it.
 */
public interface IResultSet
{
}
