package com.wellerix.impala.hivecommon.jdbc42;

import com.wellerix.impala.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.impala.dsi.exceptions.IncorrectTypeException;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.dataengine.HiveJDBCResultSet;
import com.wellerix.impala.jdbc.common.SStatement;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;
import com.wellerix.impala.utilities.TypeNames;
import com.wellerix.impala.utilities.conversion.TypeConverter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A Hive42ForwardResultSet that overrides some getXXX methods to read the
 * values directly from the materialized HiveJDBCResultSet.
 *
 */
public class Hive42ForwardMaterializedResultSet extends
		Hive42ForwardResultSet {

	/**
	 * The settings for the Hive JDBC Driver.
	 */
	private HiveJDBCSettings m_settings;

	/**
	 * Constructor.
	 *
	 * @exception SQLException
	 *                if an error occurs.
	 */
	public Hive42ForwardMaterializedResultSet(SStatement statement,
			HiveJDBCResultSet resultSet, ILogger logger,
			HiveJDBCSettings settings) throws SQLException {
		// The superclass constructor runs before m_settings is assigned, so any of these overrides
		// called from it would see m_settings as null.
		super(statement, resultSet, logger);
		LogUtilities.logFunctionEntrance(logger, statement, resultSet, logger,
				settings);
		this.m_settings = settings;
	}

	/**
	 * @see ResultSet#getObject(int)
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		Object object;

		try {
			// Entrance logging is behind a setting because these getters run once for every value
			// read.
			if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
				LogUtilities.logFunctionEntrance(m_logger, columnIndex);
			}

			// Before obtaining the value, check if the result set is closed.
			checkIfOpen();

			// Before obtaining another value, make sure that the current stream
			// is closed.
			closeCurrentStream();

			// Check that the given column number is valid.
			checkIfValidColumnNumber(columnIndex);

			// Check that we are on a valid row.
			checkIfValidRowNumber();

			// ResultSet is one-based, but DataEngine is zero-based.
			--columnIndex;

			/*
			 * Note: Calling WasNull() is unnecessary here because we're getting
			 * a generic object and we'll be able to tell whether it's null
			 * based on whether this value is null or not.
			 */

			// Return the column value.
			object = ((HiveJDBCResultSet) m_resultSet)
					.getObject(columnIndex);

			// The null state is taken from the returned object itself, so wasNull() matches this
			// read.
			m_wasLastValueNull = (null == object);
			return object;
		} catch (Exception e) {
			// Every failure, including the open, column and row checks, reaches the caller as an
			// SQLException.
			throw ExceptionConverter.getInstance().toSQLException(e,
					m_warningListener, m_logger);
		}
	}

	/**
	 * @see ResultSet#getString(int)
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		String value = null;

		try {
			if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
				LogUtilities.logFunctionEntrance(m_logger, columnIndex);
			}

			// Passing -1 makes getData read the wrapper straight from the materialized
			// HiveJDBCResultSet. It also runs the column and row checks, and columnIndex is still
			// one-based.
			DataWrapper data = this.getData(columnIndex, -1);

			try {
				// The null state is recorded before the type is checked, so it is set even if the
				// conversion throws.
				m_wasLastValueNull = data.isNull();

				int columnType = data.getType();
				// VARCHAR and CHAR values are read as they are. Every other type goes through
				// TypeConverter with the column's metadata, found at columnIndex - 1.
				if (Types.VARCHAR == columnType) {
					value = data.getVarChar();
				} else if (Types.CHAR == columnType) {
					value = data.getChar();
				} else {
					// Convert the value to a string.
					value = TypeConverter
							.toString(
									data,
									m_resultSetColumns.get(columnIndex - 1)
											.getTypeMetadata());
				}
			} catch (IncorrectTypeException e) {
				// A value that cannot be read as text is reported with its one-based column index
				// and the requested type, VARCHAR.
				throw ExceptionConverter.getInstance().toSQLException(
						JDBCMessageKey.INVALID_COLUMN_TYPE,
						m_warningListener, ExceptionType.DATA,
						String.valueOf(columnIndex),
						TypeNames.getTypeName(Types.VARCHAR));
			}
		} catch (Exception e) {
			throw ExceptionConverter.getInstance().toSQLException(e,
					m_warningListener, m_logger);
		}

		return value;
	}

	/**
	 * @see ResultSet#getTimestamp(int)
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		Timestamp value;

		try {

			if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
				LogUtilities.logFunctionEntrance(m_logger, columnIndex);
			}

			// Before obtaining the value, check if the result set is closed.
			checkIfOpen();

			// Before obtaining another value, make sure that the current stream
			// is closed.
			closeCurrentStream();

			// The open check and stream close come first, so a closed result set is reported
			// before any bad index or row.
			DataWrapper data = this.getData(columnIndex, -1);
			try {
				m_wasLastValueNull = data.isNull();
				// TIMESTAMP columns are returned directly. Other types are converted and may add
				// warnings to the listener.
				if (Types.TIMESTAMP == data.getType()) {
					value = data.getTimestamp();
				} else {
					value = TypeConverter
							.toTimestamp(
									data,
									m_resultSetColumns.get(columnIndex - 1)
											.getTypeMetadata(),
									m_warningListener);
				}

			} catch (IncorrectTypeException e) {
				throw ExceptionConverter.getInstance().toSQLException(
						JDBCMessageKey.INVALID_COLUMN_TYPE,
						m_warningListener, ExceptionType.DATA,
						String.valueOf(columnIndex),
						TypeNames.getTypeName(Types.TIMESTAMP));
			}
		} catch (Exception e) {
			throw ExceptionConverter.getInstance().toSQLException(e,
					m_warningListener, m_logger);
		}

		return value;
	}

	/**
	 * Get data from the result set. If rowNum is -1, the data wrapper is read
	 * directly from the HiveJDBCResultSet instead of the get data function of
	 * the data engine result set.
	 * 
	 * @param columnIndex
	 *            the index of the column
	 * @param rowNum
	 *            the row number
	 * @return the data wrapper for the value
	 * @throws SQLException
	 */
	@Override
	protected DataWrapper getData(int columnIndex, long rowNum)
			throws SQLException {
		// -1 is the marker for reading from the current row of the materialized set. Any other row
		// number is handled by the superclass.
		if (-1 == rowNum) {
			try {
				// Check that the given column number is valid.
				checkIfValidColumnNumber(columnIndex);

				// Check that we are on a valid row.
				checkIfValidRowNumber();

				// ResultSet is one-based, but DataEngine is zero-based.
				--columnIndex;

				// Return the column value.
				return ((HiveJDBCResultSet) m_resultSet)
						.getDataWrapper(columnIndex);
			} catch (Exception e) {
				throw ExceptionConverter.getInstance().toSQLException(e,
						m_warningListener);
			}
		} else {
			return super.getData(columnIndex, rowNum);
		}

	}
}
