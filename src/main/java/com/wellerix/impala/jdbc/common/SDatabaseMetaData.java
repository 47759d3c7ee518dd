/*
 * Answers JDBC metadata questions for one connection in three ways. Fixed values pass through
 * answer(), which first checks that the connection is open. Names and versions are read from DSI
 * connection or driver properties. Catalog result sets come either from a DSI statement that is
 * made once and reused for every metadata source, or from emptyResult, which builds a column-only
 * empty result. Subclasses decide how DSI result sets become JDBC ResultSets through the two
 * abstract wrap methods. Most methods check the parent connection first; the driver major/minor
 * version getters and isWrapperFor do not.
 */
package com.wellerix.impala.jdbc.common;

import com.wellerix.impala.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.dsi.core.interfaces.IDriver;
import com.wellerix.impala.dsi.core.interfaces.IStatement;
import com.wellerix.impala.dsi.core.utilities.Variant;
import com.wellerix.impala.dsi.dataengine.impl.DSIEmptyResultSet;
import com.wellerix.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.wellerix.impala.dsi.dataengine.utilities.OrderType;
import com.wellerix.impala.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.exceptions.JDBCMessageKey;
import com.wellerix.impala.jdbc.interfaces.IResultSetParent;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The metadata of a connection: fixed answers, the names and versions the DSI driver and
 * connection hold, and catalog result sets that the DSI statement makes for a metadata source.
 */
public abstract class SDatabaseMetaData implements DatabaseMetaData, IResultSetParent
{
    /**
     * The parent physical connection; its isClosed state gates almost every answer, and its m_url
     * and DSI connection supply values.
     */
    protected SConnection m_connection;

    protected ILogger m_logger;

    /**
     * A listener of this object's own, made by BaseStatement, and used for every error raised here
     * rather than the connection's listener.
     */
    protected IWarningListener m_warningListener;

    /**
     * The DSI statement that makes the catalog result sets, made on first use.
     */
    private IStatement m_dsiStatement;

    /**
     * Shared by getImportedKeys, getExportedKeys and getCrossReference. emptyResult splits it on
     * commas into fourteen names, so the first literal must keep its trailing comma or FKTABLE_CAT
     * and FKTABLE_SCHEM would merge into one name.
     */
    private static final String KEY_COLUMNS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,"
        + "FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";

    /**
     * No connection check happens here; the first check comes with the first metadata call.
     */
    public SDatabaseMetaData(SConnection in_connection, ILogger in_logger) throws SQLException
    {
        LogUtilities.logFunctionEntrance(in_logger, in_connection);
        m_connection = in_connection;
        m_logger = in_logger;
        m_warningListener = BaseStatement.createWarningListener();
    }

    /**
     * @return The column order of the JDBC version of the catalog result sets.
     */
    protected OrderType getJDBCOrderType()
    {
        // JDBC 4.1 order, which lines up with getJDBCMajorVersion 4 and getJDBCMinorVersion 1
        // below.
        return OrderType.JDBC_41;
    }

    /**
     * Wraps a catalog result set made for the metadata source.
     */
    protected abstract ResultSet wrapDSIMetadataResultSet(IResultSet in_metadata, MetadataSourceID in_sourceID)
        throws SQLException;

    /**
     * Wraps any other DSI result set.
     */
    protected abstract ResultSet wrapDSIResultSet(IResultSet in_resultSet) throws SQLException;

    /**
     * The single gate used by the answer, property, result-set and getConnection paths; it raises
     * CONN_CLOSED with this object's listener.
     */
    protected void checkParentConnection() throws SQLException
    {
        if (m_connection.isClosed())
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONN_CLOSED, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkParentConnection();
        // Returns the physical connection; when this object is reached through a pooled handle's
        // proxy, the proxy answers getConnection with the handle instead.
        return m_connection;
    }

    @Override
    public String getURL() throws SQLException { return answer(m_connection.m_url); }

    /**
     * Reads a DSI connection property; a missing property gives null rather than an error.
     */
    @Override
    public String getUserName() throws SQLException { return getConnectionProperty(IConnection.PROP_USER_NAME); }

    @Override
    public String getDatabaseProductName() throws SQLException { return getConnectionProperty(IConnection.PROP_DBMS_NAME); }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        return getConnectionProperty(IConnection.PROP_DBMS_VERSION);
    }

    /**
     * Re-reads the product version on each call, e.g. "3.4.0" gives major 3 and minor 4, and a
     * version with no digits gives 0.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException { return getVersionPart(getDatabaseProductVersion(), 0); }

    @Override
    public int getDatabaseMinorVersion() throws SQLException { return getVersionPart(getDatabaseProductVersion(), 1); }

    /**
     * Null when there is no DSI driver singleton or it has no name property.
     */
    @Override
    public String getDriverName() throws SQLException { return answer(getDriverProperty(IDriver.PROP_DRIVER_NAME)); }

    @Override
    public String getDriverVersion() throws SQLException
    {
        // The DSI version pads each part ("02.06.30.1036"); JDBC shows "2.6.30.1036".
        String version = getDriverProperty(IDriver.PROP_DRIVER_VERSION);
        // Each run of leading zeros is dropped, but a zero that stands alone stays, e.g. "10.00.5"
        // becomes "10.0.5": the lookahead needs a digit after the zeros, so one zero of "00" is
        // kept.
        return answer((null == version) ? null : version.replaceAll("(^|\\.)0+(?=\\d)", "$1"));
    }

    @Override
    public int getDriverMajorVersion() { return getVersionPart(getDriverProperty(IDriver.PROP_DRIVER_VERSION), 0); }

    @Override
    public int getDriverMinorVersion() { return getVersionPart(getDriverProperty(IDriver.PROP_DRIVER_VERSION), 1); }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping is shared with statements through BaseStatement.unwrap, using this object's
        // warning listener.
        return BaseStatement.unwrap(this, iface, m_warningListener);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Only types this object itself implements count; nothing is asked of the DSI layer.
        return iface.isInstance(this);
    }

    // Catalog result sets --------------------------------------------------------------------

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, procedureNamePattern);
        // Always empty, which matches supportsStoredProcedures answering false.
        return emptyResult("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
        return emptyResult("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, types);
        // The types array travels as one restriction element, not spread out, because other
        // arguments come before it in the varargs call.
        return getMetadataResult(MetadataSourceID.TABLES, catalog, schemaPattern, tableNamePattern, types);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Passes two nulls so that the source gets the same two restriction slots as the filtered
        // overload, with no filter.
        return getMetadataResult(MetadataSourceID.SCHEMAS, null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern);
        return getMetadataResult(MetadataSourceID.SCHEMAS, catalog, schemaPattern);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // No restrictions, so the DSI statement gets an empty list.
        return getMetadataResult(MetadataSourceID.CATALOGS);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return getMetadataResult(MetadataSourceID.TABLE_TYPES);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, columnNamePattern);
        return getMetadataResult(MetadataSourceID.COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        // Always empty, but a null table is still refused with INVALID_ARGUMENT; catalog and
        // schema may be null.
        return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME", table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        return emptyResult(KEY_COLUMNS, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        return emptyResult(KEY_COLUMNS, table);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
        // Both the parent and the foreign table must be non-null, or the call fails before any
        // result is built.
        return emptyResult(KEY_COLUMNS, parentTable, foreignTable);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return getMetadataResult(MetadataSourceID.TYPE_INFO);
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, functionNamePattern);
        // Functions come from the DSI source, while getFunctionColumns below always gives an empty
        // result.
        return getMetadataResult(MetadataSourceID.FUNCTIONS, catalog, schemaPattern, functionNamePattern);
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, functionNamePattern, columnNamePattern);
        return emptyResult("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
    {
        // These privilege results take no table check, so a null table is accepted here, unlike
        // getPrimaryKeys.
        return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
    {
        // getBestRowIdentifier and getVersionColumns share one column list and both require a
        // non-null table; scope and nullable are not used.
        return emptyResult("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN", table);
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        return emptyResult("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN", table);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        // The unique and approximate flags do not change the result; only a null table is refused.
        return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION", table);
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE");
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE,ATTR_TYPE_NAME,ATTR_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,ATTR_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE");
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        // Client info properties are empty here, while the connection itself still takes
        // setClientInfo calls.
        return emptyResult("NAME,MAX_LEN,DEFAULT_VALUE,DESCRIPTION");
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,COLUMN_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH,IS_NULLABLE");
    }

    // Fixed answers ---------------------------------------------------------------------------

    @Override
    public boolean allProceduresAreCallable() throws SQLException { return answer(false); }

    @Override
    public boolean allTablesAreSelectable() throws SQLException { return answer(true); }

    @Override
    public boolean isReadOnly() throws SQLException { return answer(false); }

    /**
     * Of the four null-ordering answers, only the "high" one is true, so they agree with each
     * other.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException { return answer(true); }

    @Override
    public boolean nullsAreSortedLow() throws SQLException { return answer(false); }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException { return answer(false); }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException { return answer(false); }

    @Override
    public boolean usesLocalFiles() throws SQLException { return answer(false); }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException { return answer(false); }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return answer(false); }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException { return answer(false); }

    /**
     * Unquoted and quoted identifiers both report lower-case storage, and neither is treated as
     * mixed case.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException { return answer(true); }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException { return answer(false); }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return answer(false); }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return answer(false); }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return answer(true); }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return answer(false); }

    /**
     * Identifiers are quoted with a backtick.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException { return answer("`"); }

    /**
     * The keyword and function lists are empty strings, not null.
     */
    @Override
    public String getSQLKeywords() throws SQLException { return answer(""); }

    @Override
    public String getNumericFunctions() throws SQLException { return answer(""); }

    @Override
    public String getStringFunctions() throws SQLException { return answer(""); }

    @Override
    public String getSystemFunctions() throws SQLException { return answer(""); }

    @Override
    public String getTimeDateFunctions() throws SQLException { return answer(""); }

    /**
     * The pattern escape is one backslash character; the Java literal doubles it.
     */
    @Override
    public String getSearchStringEscape() throws SQLException { return answer("\\"); }

    @Override
    public String getExtraNameCharacters() throws SQLException { return answer(""); }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return answer(true); }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return answer(true); }

    @Override
    public boolean supportsColumnAliasing() throws SQLException { return answer(true); }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException { return answer(true); }

    @Override
    public boolean supportsConvert() throws SQLException { return answer(false); }

    /**
     * False for every pair of types, which agrees with the no-argument supportsConvert.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return answer(false); }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException { return answer(true); }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return answer(false); }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException { return answer(true); }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException { return answer(true); }

    @Override
    public boolean supportsGroupBy() throws SQLException { return answer(true); }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException { return answer(true); }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException { return answer(true); }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException { return answer(true); }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException { return answer(false); }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException { return answer(false); }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException { return answer(true); }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException { return answer(false); }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException { return answer(false); }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return answer(true); }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return answer(false); }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException { return answer(false); }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return answer(false); }

    @Override
    public boolean supportsOuterJoins() throws SQLException { return answer(true); }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException { return answer(true); }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException { return answer(true); }

    /**
     * The schema term is "database", while the catalog term stays "catalog".
     */
    @Override
    public String getSchemaTerm() throws SQLException { return answer("database"); }

    @Override
    public String getProcedureTerm() throws SQLException { return answer("procedure"); }

    @Override
    public String getCatalogTerm() throws SQLException { return answer("catalog"); }

    @Override
    public boolean isCatalogAtStart() throws SQLException { return answer(true); }

    @Override
    public String getCatalogSeparator() throws SQLException { return answer("."); }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException { return answer(true); }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return answer(false); }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return answer(true); }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return answer(false); }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return answer(false); }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsPositionedDelete() throws SQLException { return answer(false); }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException { return answer(false); }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException { return answer(false); }

    @Override
    public boolean supportsStoredProcedures() throws SQLException { return answer(false); }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException { return answer(true); }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException { return answer(true); }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException { return answer(true); }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return answer(false); }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException { return answer(true); }

    @Override
    public boolean supportsUnion() throws SQLException { return answer(true); }

    @Override
    public boolean supportsUnionAll() throws SQLException { return answer(true); }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return answer(false); }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return answer(false); }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return answer(false); }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return answer(false); }

    /**
     * In JDBC, 0 in these limits means no limit or not known; every getMax method here gives 0.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxCharLiteralLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxColumnNameLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException { return answer(0); }

    @Override
    public int getMaxColumnsInIndex() throws SQLException { return answer(0); }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException { return answer(0); }

    @Override
    public int getMaxColumnsInSelect() throws SQLException { return answer(0); }

    @Override
    public int getMaxColumnsInTable() throws SQLException { return answer(0); }

    @Override
    public int getMaxConnections() throws SQLException { return answer(0); }

    @Override
    public int getMaxCursorNameLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxIndexLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxSchemaNameLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxProcedureNameLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxCatalogNameLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxRowSize() throws SQLException { return answer(0); }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return answer(false); }

    @Override
    public int getMaxStatementLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxStatements() throws SQLException { return answer(0); }

    @Override
    public int getMaxTableNameLength() throws SQLException { return answer(0); }

    @Override
    public int getMaxTablesInSelect() throws SQLException { return answer(0); }

    @Override
    public int getMaxUserNameLength() throws SQLException { return answer(0); }

    /**
     * TRANSACTION_NONE goes with supportsTransactions false and with
     * supportsTransactionIsolationLevel, which accepts only that level.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException { return answer(Connection.TRANSACTION_NONE); }

    @Override
    public boolean supportsTransactions() throws SQLException { return answer(false); }

    /**
     * Only TRANSACTION_NONE gives true, e.g. TRANSACTION_READ_COMMITTED gives false.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return answer(Connection.TRANSACTION_NONE == level); }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return answer(false); }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return answer(false); }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return answer(false); }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return answer(false); }

    /**
     * Only forward-only result sets are reported as supported.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException { return answer(ResultSet.TYPE_FORWARD_ONLY == type); }

    /**
     * Only forward-only with read-only concurrency is true, e.g. (TYPE_FORWARD_ONLY,
     * CONCUR_UPDATABLE) gives false.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return answer(ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency); }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return answer(false); }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException { return answer(false); }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException { return answer(false); }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return answer(false); }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException { return answer(false); }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException { return answer(false); }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException { return answer(false); }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException { return answer(false); }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException { return answer(false); }

    @Override
    public boolean supportsBatchUpdates() throws SQLException { return answer(true); }

    @Override
    public boolean supportsSavepoints() throws SQLException { return answer(false); }

    @Override
    public boolean supportsNamedParameters() throws SQLException { return answer(false); }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException { return answer(false); }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException { return answer(false); }

    /**
     * The one holdability reported as supported is also the one getResultSetHoldability returns.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return answer(ResultSet.CLOSE_CURSORS_AT_COMMIT == holdability); }

    @Override
    public int getResultSetHoldability() throws SQLException { return answer(ResultSet.CLOSE_CURSORS_AT_COMMIT); }

    @Override
    public int getJDBCMajorVersion() throws SQLException { return answer(4); }

    @Override
    public int getJDBCMinorVersion() throws SQLException { return answer(1); }

    /**
     * sqlStateSQL is the DatabaseMetaData constant for SQL-standard states.
     */
    @Override
    public int getSQLStateType() throws SQLException { return answer(sqlStateSQL); }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException { return answer(false); }

    @Override
    public boolean supportsStatementPooling() throws SQLException { return answer(false); }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException { return answer(RowIdLifetime.ROWID_UNSUPPORTED); }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return answer(false); }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return answer(false); }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException { return answer(false); }

    // Helpers --------------------------------------------------------------------------------

    /**
     * @return The catalog result set the DSI statement makes for the source and the arguments
     *         of the DatabaseMetaData method.
     */
    protected ResultSet getMetadataResult(MetadataSourceID in_sourceID, Object... in_restrictions) throws SQLException
    {
        try
        {
            // The open check comes before the DSI statement is made, so a closed connection never
            // gets a new statement.
            checkParentConnection();
            // Locking on this lets only one thread create the shared statement; the metadata call
            // itself runs after the lock is released.
            synchronized (this)
            {
                if (null == m_dsiStatement)
                {
                    // Made from the connection's DSI connection and kept for the life of this
                    // object, so every later source reuses it.
                    m_dsiStatement = m_connection.getDSIConnection().createStatement();
                }
            }
            // Restrictions reach the DSI layer as a list in the order of the JDBC method's
            // arguments, nulls included.
            return wrapDSIMetadataResultSet(
                m_dsiStatement.makeMetadataResult(in_sourceID, Arrays.asList(in_restrictions)), in_sourceID);
        }
        catch (Exception e)
        {
            // Any exception, including the closed-connection one, is converted with this object's
            // listener and logger.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * @return An empty result set with the given comma-separated columns; in_tables are the table
     *         names the method must be given.
     */
    protected ResultSet emptyResult(String in_columnNames, String... in_tables) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_columnNames);
        checkParentConnection();
        // With no table names, in_tables is an empty array and the check passes; getCrossReference
        // with a null foreign table fails here.
        if (Arrays.asList(in_tables).contains(null))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_ARGUMENT, m_warningListener, ExceptionType.DEFAULT, "null");
        }
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        // Names are split on commas exactly, so a space after a comma would become part of the
        // next name.
        for (String name : in_columnNames.split(","))
        {
            // Every column is typed VARCHAR, even those such as KEY_SEQ or DATA_TYPE that would
            // hold numbers.
            ColumnMetadata column = new ColumnMetadata(new TypeMetadata(Types.VARCHAR));
            column.setName(name);
            columns.add(column);
        }
        // The empty DSI result goes through the subclass's general wrapper, not the metadata
        // wrapper.
        return wrapDSIResultSet(new DSIEmptyResultSet(columns));
    }

    private <T> T answer(T in_value) throws SQLException
    {
        // On a closed connection every fixed answer throws CONN_CLOSED instead of returning its
        // value.
        checkParentConnection();
        return in_value;
    }

    private String getConnectionProperty(int in_key) throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, in_key);
            checkParentConnection();
            Variant value = m_connection.getDSIConnection().getProperty(in_key);
            // A property the DSI connection does not hold gives null.
            return (null == value) ? null : value.getString();
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    static String getDriverProperty(int in_key)
    {
        IDriver driver = DSIDriverSingleton.getInstance();
        // With no driver singleton, or no such property, the result is null; callers pass that
        // null on.
        Variant value = (null == driver) ? null : driver.getProperty(in_key);
        return (null == value) ? null : value.getString();
    }

    /**
     * @return The in_part-th number of a version such as "02.06.30.1036", 0 if there is none.
     */
    static int getVersionPart(String in_version, int in_part)
    {
        // Leading non-digits are stripped first, so "v1.2-beta" becomes "1.2-beta" and splits to
        // ["1", "2"], as split drops the trailing empty piece.
        String[] parts = (null == in_version) ? new String[0] : in_version.replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        // A part past the end, or the single empty piece from a version with no digits such as
        // "abc", gives 0.
        return (in_part < parts.length && !parts[in_part].isEmpty()) ? Integer.parseInt(parts[in_part]) : 0;
    }
}
