package com.wellerix.impala.dsi.dataengine.interfaces.future;

import com.wellerix.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * Receives the values written to a row.
 */
public interface IJDBCDataSink
{
    void setObject(Object value, SqlTypeWrapper type) throws ErrorException;

    void setObject(Object value, SqlTypeWrapper type, int scaleOrLength) throws ErrorException;
}
