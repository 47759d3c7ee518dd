package com.wellerix.impala.hivecommon.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.impala.jdbc.jdbc42.DSS42Connection;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.wellerix.impala.support.LogUtilities;

import java.sql.SQLException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The JDBC 4.2 connection of a HiveServer2 DSI connection.
 */
public class Hive42Connection extends DSS42Connection
{
    public Hive42Connection(IConnection connection, String catalog) throws SQLException
    {
        super(connection, catalog);
    }

    /**
     * Asks the server for its name through the session's client.
     *
     * @return False when the connection is closed, or the call fails or takes longer than the
     *         timeout (seconds, 0 for none).
     */
    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        if (!super.isValid(timeout))
        {
            return false;
        }
        // The server's name is asked for only to prove a round trip; its value is ignored.
        FutureTask<String> call = new FutureTask<String>(
            () -> ((HiveJDBCCommonConnection) m_connection).getClient().getInfo(TGetInfoType.CLI_DBMS_NAME));
        // The call runs on its own thread so that the wait below can time out. On a timeout the
        // thread may still be blocked on the server, and as a daemon it does not keep the JVM from
        // exiting.
        Thread thread = new Thread(call, "isValid");
        thread.setDaemon(true);
        thread.start();
        try
        {
            // A timeout of 0 means no limit, so the wait is as good as endless. A server error, a
            // timeout and an interrupt all reach the catch below.
            call.get((0 == timeout) ? Long.MAX_VALUE : timeout, TimeUnit.SECONDS);
            return true;
        }
        catch (Exception e)
        {
            // A failed check is logged as a warning, not an error, since the caller only gets
            // false.
            LogUtilities.logWarning(e, m_logger);
            return false;
        }
    }
}
