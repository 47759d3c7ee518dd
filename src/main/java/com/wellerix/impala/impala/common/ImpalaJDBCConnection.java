/*
 * JDBC connection for Impala whose type map is always empty: reads return a new empty map and
 * writes are only logged.
 */
package com.wellerix.impala.impala.common;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.hivecommon.jdbc42.Hive42Connection;
import com.wellerix.impala.support.LogUtilities;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ImpalaJDBCConnection extends Hive42Connection {

  public ImpalaJDBCConnection(IConnection connection, String catalog) throws SQLException {
    super(connection, catalog);
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger);
      checkIfOpen();
      // A fresh map is returned on each call, so changes a caller makes to it never reach the
      // connection.
      return new HashMap<String, Class<?>>();
    } catch (SQLException e) {
      LogUtilities.logError(e, m_logger);
      throw e;
    }
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, map);

      checkIfOpen();

      // A null map throws here and the catch turns it into a SQLException; a closed connection
      // fails earlier, in checkIfOpen.
      LogUtilities.logDebug(map.toString(), m_logger);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }

  }
}
