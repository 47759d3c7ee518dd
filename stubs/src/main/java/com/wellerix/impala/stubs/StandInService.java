// A stand-in for the Impala server, not Impala: the HiveServer2 calls, answered by an in-memory H2
// database. A session is an H2 connection (its schema is the current database); an operation is an
// H2 statement or the rows of an H2 metadata call.
package com.wellerix.impala.stubs;

import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Maps each HiveServer2 call onto H2. OpenSession gives every session its own H2 connection, keyed
 * by the handle's guid. Statements and metadata calls become operations registered both in a
 * service-wide map and in their session's set, so closing a session also closes its open
 * operations. Asynchronous statements run on a daemon pool while clients poll their status.
 * Metadata rows are reshaped to the HiveServer2 column layout before they are returned.
 */
public final class StandInService implements TCLIService.Iface
{
    static final class Session
    {
        final Connection m_connection;

        final Set<ByteBuffer> m_operations = Collections.newSetFromMap(new ConcurrentHashMap<ByteBuffer, Boolean>());

        Session(Connection in_connection)
        {
            m_connection = in_connection;
        }
    }

    private interface MetadataCall
    {
        ResultSet run(DatabaseMetaData in_md) throws SQLException;
    }

    /** The sessions opened over the client connection that the current thread serves, if tracked. */
    static final ThreadLocal<Set<ByteBuffer>> s_connectionSessions = new ThreadLocal<Set<ByteBuffer>>();

    private static final SecureRandom s_random = new SecureRandom();

    private final String m_url;

    /** Holds the in-memory database while the server runs. */
    private final Connection m_database;

    private final Map<ByteBuffer, Session> m_sessions = new ConcurrentHashMap<ByteBuffer, Session>();

    private final Map<ByteBuffer, StandInOperation> m_operations =
        new ConcurrentHashMap<ByteBuffer, StandInOperation>();

    private final ExecutorService m_executor = StandInServer.daemonPool("stand-in-query");

    /** The GetOperationStatus calls per operation, by its statement text (for tests). */
    final Map<String, AtomicInteger> m_statusCalls = new ConcurrentHashMap<String, AtomicInteger>();

    StandInService(String in_database) throws SQLException
    {
        // Identifiers as Impala treats them: lower case, case-insensitive, `quoted`; DEFAULT may name a database.
        m_url = "jdbc:h2:mem:" + in_database
            + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=DEFAULT";
        m_database = connect();
        try (Statement s = m_database.createStatement())
        {
            // Impala's default database, with Impala's STRING type for its tables.
            s.execute("CREATE SCHEMA IF NOT EXISTS default");
            s.execute("CREATE DOMAIN IF NOT EXISTS default.string AS VARCHAR");
        }
    }

    private Connection connect() throws SQLException
    {
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        return new org.h2.Driver().connect(m_url, p);
    }

    static TStatus ok()
    {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    static TStatus error(Exception in_e)
    {
        TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
        status.setErrorMessage(String.valueOf(in_e.getMessage()));
        if (in_e instanceof SQLException)
        {
            status.setSqlState(((SQLException) in_e).getSQLState());
            status.setErrorCode(((SQLException) in_e).getErrorCode());
        }
        return status;
    }

    static THandleIdentifier newId()
    {
        byte[] guid = new byte[16];
        byte[] secret = new byte[16];
        s_random.nextBytes(guid);
        s_random.nextBytes(secret);
        return new THandleIdentifier(ByteBuffer.wrap(guid), ByteBuffer.wrap(secret));
    }

    private static ByteBuffer key(THandleIdentifier in_id)
    {
        // Sessions and operations are looked up by the guid alone, so the handle's secret is never
        // checked in this stub. Impala, unlike this stub, rejects a handle whose secret does not
        // match.
        return ByteBuffer.wrap(in_id.getGuid());
    }

    private Session session(TSessionHandle in_handle) throws SQLException
    {
        Session s = null == in_handle ? null : m_sessions.get(key(in_handle.getSessionId()));
        if (null == s)
        {
            throw new SQLException("Invalid session handle", "HY000");
        }
        return s;
    }

    private StandInOperation operation(TOperationHandle in_handle) throws SQLException
    {
        StandInOperation op = null == in_handle ? null : m_operations.get(key(in_handle.getOperationId()));
        if (null == op)
        {
            throw new SQLException("Invalid query handle", "HY000");
        }
        return op;
    }

    private TOperationHandle register(StandInOperation in_op)
    {
        ByteBuffer k = key(in_op.m_handle.getOperationId());
        m_operations.put(k, in_op);
        in_op.m_session.m_operations.add(k);
        return in_op.m_handle;
    }

    private StandInOperation closeOperation(TOperationHandle in_handle) throws SQLException
    {
        StandInOperation op = operation(in_handle);
        ByteBuffer k = key(in_handle.getOperationId());
        m_operations.remove(k);
        op.m_session.m_operations.remove(k);
        op.close();
        return op;
    }

    private void closeSession(ByteBuffer in_key)
    {
        Session s = m_sessions.remove(in_key);
        if (null == s)
        {
            return;
        }
        for (ByteBuffer k : s.m_operations)
        {
            StandInOperation op = m_operations.remove(k);
            if (null != op)
            {
                op.close();
            }
        }
        try
        {
            s.m_connection.close();
        }
        catch (SQLException e)
        {
            // The database is gone already.
        }
    }

    /** Closes the sessions that a client connection left open. */
    void closeSessions(Set<ByteBuffer> in_keys)
    {
        for (ByteBuffer k : in_keys)
        {
            closeSession(k);
        }
    }

    /** Closes every session and drops the in-memory database. */
    void shutdown()
    {
        closeSessions(m_sessions.keySet());
        m_executor.shutdownNow();
        try
        {
            m_database.close();
        }
        catch (SQLException e)
        {
            // Nothing left to release.
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req)
    {
        TOpenSessionResp resp = new TOpenSessionResp();
        resp.setStatus(ok());
        // The client's protocol version is echoed back as the server's. Impala, unlike this stub,
        // answers with the lower of the client's version and the highest version it supports
        // itself.
        if (req.isSetClient_protocol())
        {
            resp.setServerProtocolVersion(req.getClient_protocol());
        }
        Connection c = null;
        try
        {
            c = connect();
            String db = null == req.getConfiguration() ? null : req.getConfiguration().get("use:database");
            c.setSchema(null == db || db.isEmpty() ? "default" : db.toLowerCase(Locale.ROOT));
            THandleIdentifier id = newId();
            m_sessions.put(key(id), new Session(c));
            Set<ByteBuffer> owned = s_connectionSessions.get();
            if (null != owned)
            {
                owned.add(key(id));
            }
            resp.setSessionHandle(new TSessionHandle(id));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
            try
            {
                if (null != c)
                {
                    c.close();
                }
            }
            catch (SQLException e2)
            {
                // Not opened.
            }
        }
        return resp;
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req)
    {
        try
        {
            session(req.getSessionHandle());
            closeSession(key(req.getSessionHandle().getSessionId()));
            return new TCloseSessionResp(ok());
        }
        catch (SQLException e)
        {
            return new TCloseSessionResp(error(e));
        }
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req)
    {
        TGetInfoResp resp = new TGetInfoResp(ok(), TGetInfoValue.stringValue(""));
        try
        {
            DatabaseMetaData md = session(req.getSessionHandle()).m_connection.getMetaData();
            switch (req.getInfoType())
            {
                case CLI_SERVER_NAME:
                case CLI_DBMS_NAME:
                    resp.setInfoValue(TGetInfoValue.stringValue("Impala"));
                    break;
                case CLI_DBMS_VER:
                    // This reports H2's product version rather than an Impala version number.
                    resp.setInfoValue(TGetInfoValue.stringValue(md.getDatabaseProductVersion()));
                    break;
                default:
                    throw new SQLException("Unsupported info type " + req.getInfoType(), "HYC00");
            }
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req)
    {
        TExecuteStatementResp resp = new TExecuteStatementResp(ok());
        try
        {
            StandInOperation op =
                new StandInOperation(session(req.getSessionHandle()), req.getStatement(), req.getQueryTimeout());
            if (req.isRunAsync())
            {
                register(op);
                m_executor.execute(op);
            }
            else
            {
                op.run();
                if (null != op.getError())
                {
                    op.close();
                    throw op.getError();
                }
                register(op);
            }
            resp.setOperationHandle(op.m_handle);
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req)
    {
        try
        {
            StandInOperation op = operation(req.getOperationHandle());
            m_statusCalls.computeIfAbsent(op.m_sql, k -> new AtomicInteger()).incrementAndGet();
            return op.getStatus();
        }
        catch (SQLException e)
        {
            return new TGetOperationStatusResp(error(e));
        }
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req)
    {
        try
        {
            operation(req.getOperationHandle()).cancel();
            return new TCancelOperationResp(ok());
        }
        catch (SQLException e)
        {
            return new TCancelOperationResp(error(e));
        }
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req)
    {
        try
        {
            closeOperation(req.getOperationHandle());
            return new TCloseOperationResp(ok());
        }
        catch (SQLException e)
        {
            return new TCloseOperationResp(error(e));
        }
    }

    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req)
    {
        TCloseImpalaOperationResp resp = new TCloseImpalaOperationResp(ok());
        try
        {
            TDmlResult dml = operation(req.getOperationHandle()).getDmlResult();
            closeOperation(req.getOperationHandle());
            if (null != dml)
            {
                resp.setDml_result(dml);
            }
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req)
    {
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
        try
        {
            resp.setSchema(operation(req.getOperationHandle()).getSchema());
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req)
    {
        try
        {
            StandInOperation op = operation(req.getOperationHandle());
            if (1 == req.getFetchType())
            {
                // The query log: the stand-in keeps none.
                TFetchResultsResp resp = new TFetchResultsResp(ok());
                resp.setResults(new TRowSet(0, new ArrayList<TRow>()));
                resp.setHasMoreRows(false);
                return resp;
            }
            return op.fetch(req.getOrientation(), req.getMaxRows(),
                req.isSetStartRowOffset() ? req.getStartRowOffset() : -1);
        }
        catch (SQLException e)
        {
            return new TFetchResultsResp(error(e));
        }
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req)
    {
        TGetCatalogsResp resp = new TGetCatalogsResp(ok());
        try
        {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_CATALOGS, 1, null,
                md -> md.getCatalogs()));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req)
    {
        TGetSchemasResp resp = new TGetSchemasResp(ok());
        try
        {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_SCHEMAS, 2, null,
                md -> md.getSchemas(catalog(req.getCatalogName()), req.getSchemaName())));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req)
    {
        TGetTablesResp resp = new TGetTablesResp(ok());
        try
        {
            String[] types = null == req.getTableTypes() ? null : req.getTableTypes().stream()
                .map(t -> "TABLE".equalsIgnoreCase(t) ? "BASE TABLE" : t).toArray(String[]::new);
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_TABLES, 10, null,
                md -> md.getTables(catalog(req.getCatalogName()), req.getSchemaName(), req.getTableName(), types)));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req)
    {
        TGetTableTypesResp resp = new TGetTableTypesResp(ok());
        try
        {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_TABLE_TYPES, 1, null,
                md -> md.getTableTypes()));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req)
    {
        TGetColumnsResp resp = new TGetColumnsResp(ok());
        try
        {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_COLUMNS, 23, null,
                md -> md.getColumns(catalog(req.getCatalogName()), req.getSchemaName(), req.getTableName(),
                    req.getColumnName())));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req)
    {
        TGetFunctionsResp resp = new TGetFunctionsResp(ok());
        try
        {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_FUNCTIONS, 6,
                req.getFunctionName(),
                md -> md.getFunctions(catalog(req.getCatalogName()), req.getSchemaName(), req.getFunctionName())));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req)
    {
        TGetTypeInfoResp resp = new TGetTypeInfoResp(ok());
        try
        {
            resp.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.GET_TYPE_INFO, 18, null,
                md -> md.getTypeInfo()));
        }
        catch (SQLException e)
        {
            resp.setStatus(error(e));
        }
        return resp;
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req)
    {
        return new TGetDelegationTokenResp(error(new SQLException("Delegation tokens are not supported", "HYC00")));
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req)
    {
        return new TCancelDelegationTokenResp(error(new SQLException("Delegation tokens are not supported", "HYC00")));
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req)
    {
        return new TRenewDelegationTokenResp(error(new SQLException("Delegation tokens are not supported", "HYC00")));
    }

    /** H2 takes "" as no filter; JDBC's "" (without a catalog) matches nothing here, since every object has one. */
    private static String catalog(String in_name)
    {
        return null != in_name && in_name.isEmpty() ? "\0" : in_name;
    }

    /**
     * Runs an H2 metadata call and puts its rows in the HiveServer2 layout: the first in_columns
     * columns, HiveServer2 type names, TABLE for a base table, no rows of H2's own INFORMATION_SCHEMA,
     * and H2's built-in functions beside the user-defined ones.
     */
    private TOperationHandle metadata(
        TSessionHandle in_session, TOperationType in_type, int in_columns, String in_pattern, MetadataCall in_call)
        throws SQLException
    {
        Session s = session(in_session);
        DatabaseMetaData md = s.m_connection.getMetaData();
        StandInOperation op = new StandInOperation(s, in_type, in_call.run(md), in_columns);
        int schema = TOperationType.GET_SCHEMAS == in_type ? 0 : 1;
        if (TOperationType.GET_SCHEMAS == in_type || TOperationType.GET_TABLES == in_type
            || TOperationType.GET_COLUMNS == in_type)
        {
            op.m_rows.removeIf(r -> "information_schema".equalsIgnoreCase((String) r[schema]));
        }
        int tableType = TOperationType.GET_TABLES == in_type ? 3 : 0;
        for (Object[] r : op.m_rows)
        {
            if (TOperationType.GET_TABLES == in_type || TOperationType.GET_TABLE_TYPES == in_type)
            {
                r[tableType] = "BASE TABLE".equals(r[tableType]) ? "TABLE" : r[tableType];
            }
            else if (TOperationType.GET_COLUMNS == in_type)
            {
                TTypeId t = StandInOperation.typeOf((Integer) r[4], null == r[6] ? 0 : (Integer) r[6]);
                r[4] = StandInOperation.sqlTypeOf(t);
                r[5] = StandInOperation.nameOf(t);
            }
        }
        if (TOperationType.GET_TABLES == in_type || TOperationType.GET_TABLE_TYPES == in_type)
        {
            op.m_rows.sort(Comparator.comparing(r -> (String) r[tableType]));
        }
        if (TOperationType.GET_FUNCTIONS == in_type)
        {
            Pattern p = like(in_pattern);
            for (String list : new String[] {md.getSystemFunctions(), md.getNumericFunctions(),
                md.getStringFunctions(), md.getTimeDateFunctions()})
            {
                for (String f : list.split(","))
                {
                    if (p.matcher(f).matches())
                    {
                        op.m_rows.add(new Object[] {null, null, f, null, (short) DatabaseMetaData.functionNoTable, f});
                    }
                }
            }
        }
        else if (TOperationType.GET_TYPE_INFO == in_type)
        {
            // One row per HiveServer2 type, from the first H2 type that maps to it; an H2 character type
            // of any length gives STRING, and up to MAX_VARCHAR also VARCHAR.
            Map<String, Object[]> types = new LinkedHashMap<String, Object[]>();
            for (Object[] r : op.m_rows)
            {
                int precision = null == r[2] ? 0 : (Integer) r[2];
                for (int len : new int[] {precision, Math.min(precision, StandInOperation.MAX_VARCHAR)})
                {
                    TTypeId t = StandInOperation.typeOf((Integer) r[1], len);
                    if (!types.containsKey(StandInOperation.nameOf(t)))
                    {
                        Object[] row = r.clone();
                        row[0] = StandInOperation.nameOf(t);
                        row[1] = StandInOperation.sqlTypeOf(t);
                        row[2] = TTypeId.DECIMAL_TYPE == t ? Math.min(len, StandInOperation.MAX_DECIMAL) : len;
                        types.put((String) row[0], row);
                    }
                }
            }
            op.m_rows.clear();
            op.m_rows.addAll(types.values());
            op.m_rows.sort(Comparator.comparingInt(r -> (Integer) r[1]));
        }
        return register(op);
    }

    /** A SQL LIKE pattern (with \ as escape) as a case-insensitive regular expression. */
    private static Pattern like(String in_pattern)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; null != in_pattern && i < in_pattern.length(); i++)
        {
            char c = in_pattern.charAt(i);
            if ('\\' == c && i + 1 < in_pattern.length())
            {
                b.append(Pattern.quote(String.valueOf(in_pattern.charAt(++i))));
            }
            else
            {
                b.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(null == in_pattern ? ".*" : b.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
