/*
 * An updatable forward-only result set whose JDBC 4.2 updateObject overloads convert a value in
 * two steps and stage it for the current row. The value is first converted to the caller's target
 * SQLType, then to the type of the selected column. The result is stored in m_updateValues at the
 * column's zero-based position, and m_hasUpdateValues is set so later code knows edits are
 * pending. Metadata is created lazily as an S42ResultSetMetaData the first time it is requested.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.dataengine.interfaces.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.common.SStatement;
import com.wellerix.impala.jdbc.jdbc41.S41UpdatableForwardResultSet;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.JDBCVersion;
import com.wellerix.impala.utilities.conversion.TypeConverter;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLType;

public class S42UpdatableForwardResultSet extends S41UpdatableForwardResultSet {
  /**
   * Create a new S42UpdatableForwardResultSet.
   */
  public S42UpdatableForwardResultSet(
      final SStatement statement,
      final IResultSet resultSet,
      final ILogger logger) throws SQLException {
    super(statement, resultSet, logger);
    // Set after super so it replaces the version the 4.1 constructor recorded.
    m_jdbcVersion = JDBCVersion.JDBC42;
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(getLogger());
      checkIfOpen();

      // Columns must exist before a metadata object can be built from them.
      initializeColumnsIfNeeded();

      // The metadata object is built once and then reused on each later call.
      if (null == getResultSetMetaData()) {
        initializeResultSetColumns();
        setResultSetMetadata(new S42ResultSetMetaData(getResultSetColumns(), getLogger(), getWarningListener()));
      }

      return getResultSetMetaData();
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
    }
  }

  @Override
  public void updateObject(
      final int i_columnIndex, final Object i_x, final SQLType i_targetSqlType) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_columnIndex, i_x, i_targetSqlType);
      checkIfOpen();
      checkIfValidColumnNumber(i_columnIndex);
      // Drops any stream pending for this column, so the object value set here is the one that
      // takes effect.
      clearStream(i_columnIndex);

      // Since m_updateValues and the select columns are kept in the same order, we use
      // i_columnIndex as an index to both.
      final IResultSet resultSet = (IResultSet) m_resultSet;
      final TypeMetadata typeMetadata = resultSet.getSelectColumns().get(i_columnIndex - 1).getTypeMetadata();

      // Now we perform conversion to the target destination, defined by the
      // JDBCType.
      final int jdbcType = i_targetSqlType.getVendorTypeNumber();
      DataWrapper convertedValue = new DataWrapper();

      // A null value is stored as a typed null of the column's own type, so the target SQLType is
      // ignored in this case.
      if (null == i_x) {
        // Set null
        convertedValue.setNull(typeMetadata.getType());
      } else {
        try {
          final DataWrapper preConvertedValue = new DataWrapper();
          // Records the value under the SQL type of its Java class, which gives the converter a
          // source type to start from.
          preConvertedValue.setData(TypeConverter.getSqlType(i_x), i_x);
          convertedValue = TypeConverter.toType(
              // Recast the value, in case there was a mismatch between i_x and jdbcType.
              TypeConverter.toType(preConvertedValue, i_x, jdbcType, m_warningListener),
              typeMetadata,
              m_warningListener);
        } catch (final IncorrectTypeException e) {
          // Only IncorrectTypeException is mapped to the mismatch error, with the value's text as
          // detail. Other conversion failures reach the outer catch.
          throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.PARAM_OBJECT_MISMATCH,
            m_warningListener, ExceptionType.NON_TRANSIENT, String.valueOf(i_x));
        }

      }
      // Overwrites any earlier staged value for this column in the current row.
      m_updateValues.set(i_columnIndex - 1, convertedValue);
      // Marks the row as having pending edits.
      m_hasUpdateValues = true;
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public void updateObject(
      final int i_columnIndex, final Object i_x, final SQLType i_targetSqlType, final int i_scaleOrLength)
      throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, i_columnIndex, i_x, i_targetSqlType, i_scaleOrLength);
      checkIfOpen();
      checkIfValidColumnNumber(i_columnIndex);
      // Clears any stream pending for the column, as in the three-argument form.
      clearStream(i_columnIndex);

      // Since m_updateValues and the select columns are kept in the same order, we use
      // i_columnIndex as an index to both.
      final IResultSet resultSet = (IResultSet) m_resultSet;
      // Looks up the column type the converted value must finally match.
      final TypeMetadata typeMetadata = resultSet.getSelectColumns().get(i_columnIndex - 1).getTypeMetadata();

      // Now we perform conversion to the target destination, defined by the
      // JDBCType and the scale.
      final int jdbcType = i_targetSqlType.getVendorTypeNumber();
      DataWrapper convertedValue = new DataWrapper();

      if (null == i_x) {
        // Set null
        convertedValue.setNull(typeMetadata.getType());
      } else {
        try {
          final DataWrapper preConvertedValue = new DataWrapper();
          preConvertedValue.setData(TypeConverter.getSqlType(i_x), i_x);
          convertedValue = TypeConverter.toType(
              // Recast the value, in case there was a mismatch between i_x and jdbcType.
              TypeConverter.toType(preConvertedValue, i_x, jdbcType, m_warningListener),
              typeMetadata,
              m_warningListener);
        } catch (final IncorrectTypeException e) {
          throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.PARAM_OBJECT_MISMATCH,
            m_warningListener, ExceptionType.NON_TRANSIENT, String.valueOf(i_x));
        }

        /* Round to the desired scale, but only for JDBC Types NUMERIC and DECIMAL.
         */
        if ((JDBCType.NUMERIC.getVendorTypeNumber() == convertedValue.getType())
            || (JDBCType.DECIMAL.getVendorTypeNumber() == convertedValue.getType())) {
          // The cast is valid because the type check above limits this step to NUMERIC and DECIMAL
          // values.
          BigDecimal x = (BigDecimal) convertedValue.getObject();
          // Rounds half up to the given scale. For example, with scale 2 the value 1.005 becomes
          // 1.01 and 2.344 becomes 2.34. For any other converted type the scale-or-length argument
          // has no effect.
          x = x.setScale(i_scaleOrLength, BigDecimal.ROUND_HALF_UP);
          convertedValue.setData(convertedValue.getType(), x);
        }
      }
      m_updateValues.set(i_columnIndex - 1, convertedValue);
      m_hasUpdateValues = true;
    } catch (final Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  @Override
  public void updateObject(
      final String i_columnLabel, final Object i_x, final SQLType i_targetSqlType) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_columnLabel, i_x, i_targetSqlType);
    // Resolves the label to an index, so an unknown label fails in findColumn before any
    // conversion.
    this.updateObject(this.findColumn(i_columnLabel), i_x, i_targetSqlType);
  }

  @Override
  public void updateObject(
      final String i_columnLabel,
      final Object i_x,
      final SQLType i_targetSqlType,
      final int i_scaleOrLength) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, i_columnLabel, i_x, i_targetSqlType, i_scaleOrLength);
    // Name-based form of the scale overload.
    this.updateObject(this.findColumn(i_columnLabel), i_x, i_targetSqlType, i_scaleOrLength);
  }

}
