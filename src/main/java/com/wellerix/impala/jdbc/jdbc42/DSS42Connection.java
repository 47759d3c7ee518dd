package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.dsi.core.interfaces.IConnection;
import com.wellerix.impala.exceptions.ExceptionConverter;
import com.wellerix.impala.jdbc.core.DSCommonConnection;
import com.wellerix.impala.support.LogUtilities;

import java.sql.SQLException;

public class DSS42Connection extends S42Connection
{
    /**
     * Constructor for DSS42Connection.
     *
     * @param connection
     *            SI Connection that will be used to create this S Connection.
     * @param url
     *            The JDBC connection URL.
     * @throws SQLException
     */
    public DSS42Connection(IConnection connection, String url)
            throws SQLException
    {
        super(connection, url);
    }

    /*
     * (non-Javadoc)
     *
     * We override SConnection.setAutoCommit in this case because lower layer drivers could support transactions.
     * We like to allow lower layer drivers to be enable to manage this feature.
     *
     * @see com.wellerix.impala.jdbc.common.SConnection#setAutoCommit(boolean)
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException 
    {
        LogUtilities.logFunctionEntrance(m_logger, autoCommit);
        checkIfOpen();
        // Holding the transaction lock keeps the inner driver's decision and the fallback from
        // interleaving with other transaction calls.
        synchronized (m_transactionLock) 
        {
            try 
            {
                if (m_connection instanceof DSCommonConnection)
                {
                    // Let the inner driver manage transactions.
                    if (!((DSCommonConnection)m_connection).
                            setAutoCommit(autoCommit, getMetaData().supportsTransactions(), m_warningListener))
                    {
                        // If the inner driver does not manage transactions, we do.
                        super.setAutoCommit(autoCommit);
                    }
                }
                else
                {
                    // Connections that are not DSCommonConnection always use the generic
                    // auto-commit handling.
                    super.setAutoCommit(autoCommit);
                }
            } 
            catch (Exception e) 
            {
                // Any failure, including runtime exceptions, is reported as SQLException through
                // the warning listener and logger.
                throw ExceptionConverter.getInstance().toSQLException(
                        e, m_warningListener, m_logger);
            }
        }
    }
}
