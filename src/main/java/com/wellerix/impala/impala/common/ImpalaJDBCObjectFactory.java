/*
 * Builds the JDBC-level objects for Impala. Every connection is an ImpalaJDBCConnection.
 * Statements, prepared statements and result sets get Hive JDBC 4.2 wrappers when the underlying
 * objects are Hive ones, and otherwise fall back to the JDBC 4.2 base factory. Callable statements
 * and database metadata come straight from the base factory.
 */
package com.wellerix.impala.impala.common;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.wellerix.impala.hivecommon.core.HiveJDBCStatement;
import com.wellerix.impala.hivecommon.jdbc42.Hive42ForwardMaterializedResultSet;
import com.wellerix.impala.hivecommon.jdbc42.Hive42PreparedStatement;
import com.wellerix.impala.hivecommon.jdbc42.Hive42Statement;
import com.wellerix.impala.jdbc.common.SCallableStatement;
import com.wellerix.impala.jdbc.common.SConnection;
import com.wellerix.impala.jdbc.common.SDatabaseMetaData;
import com.wellerix.impala.jdbc.common.SPreparedStatement;
import com.wellerix.impala.jdbc.common.SStatement;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.jdbc.jdbc42.JDBC42ObjectFactory;
import com.wellerix.impala.support.ILogger;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ImpalaJDBCObjectFactory extends JDBC42ObjectFactory{

  @Override
  protected SCallableStatement createCallableStatement(String sql, IStatement statement,
      SConnection connection, int resultSetType) throws SQLException {

    return super.createCallableStatement(sql, statement, connection, resultSetType);
  }

  @Override
  protected SConnection createConnection(IConnection connection, String catalog) throws SQLException {
    // Every connection is wrapped as an ImpalaJDBCConnection, whatever the IConnection, and that
    // wrapper supplies the empty type map behaviour.
    return new ImpalaJDBCConnection(connection, catalog);
  }

  @Override
  protected SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
    return super.createDatabaseMetaData(connection, logger);
  }

  @Override
  protected SPreparedStatement createPreparedStatement(String sql, IStatement statement,
      SConnection connection, int resultSetType) throws SQLException {
    // Only a HiveJDBCStatement can back a Hive42PreparedStatement; any other statement type goes
    // to the base factory.
    if (statement instanceof HiveJDBCStatement) {
      return new Hive42PreparedStatement(sql, (HiveJDBCStatement)statement, connection, resultSetType);
    } else {
      return super.createPreparedStatement(sql, statement, connection, resultSetType);
    }
  }

  @Override
  public ResultSet newResultSet(IResultSetParent parent, IResultSet resultSet, boolean isConceptual,
      ILogger logger) throws SQLException {
    // All three tests must hold: the parent must be an SStatement to be passed on, the result set
    // must be a HiveJDBCResultSet, and its settings must ask for materialization. For example, a
    // HiveJDBCResultSet with m_useMaterializedResultSet false still goes to the base factory. The
    // isConceptual flag is not passed to the materialized result set.
    if (parent instanceof SStatement && resultSet instanceof HiveJDBCResultSet
        && ((HiveJDBCResultSet) resultSet).getSettings().m_useMaterializedResultSet) {
      return new Hive42ForwardMaterializedResultSet((SStatement) parent, (HiveJDBCResultSet) resultSet, logger,
          ((HiveJDBCResultSet) resultSet).getSettings());
    }
    return super.newResultSet(parent, resultSet, isConceptual, logger);
  }

  @Override
  protected SStatement createStatement(IStatement statement, SConnection connection, int resultSetType)
      throws SQLException {
    // Same split as createPreparedStatement: Hive statements get a Hive42Statement, and all others
    // go to the base class.
    if (statement instanceof HiveJDBCStatement) {
      return new Hive42Statement((HiveJDBCStatement)statement, connection, resultSetType);
    } else {
      return super.createStatement(statement, connection, resultSetType);
    }
  }
}
