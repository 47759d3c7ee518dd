package com.wellerix.impala.dsi.dataengine.utilities;

import java.sql.SQLType;

/**
 * Carries a JDBC 4.2 SQLType into the DSI layer.
 */
public class SqlTypeWrapper
{
    private final SQLType m_sqlType;

    public SqlTypeWrapper(SQLType sqlType)
    {
        m_sqlType = sqlType;
    }

    /**
     * @return The java.sql.Types code.
     */
    public int getType()
    {
        // Throws NullPointerException if the SQLType has no vendor number. JDBCType.VARCHAR gives
        // Types.VARCHAR (12).
        return m_sqlType.getVendorTypeNumber();
    }
}
