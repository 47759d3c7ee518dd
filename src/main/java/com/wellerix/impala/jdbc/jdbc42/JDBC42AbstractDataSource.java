/*
 * Plugs the JDBC 4.2 object factory into the inherited data source by overriding its factory hook.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.jdbc.common.JDBCObjectFactory;
import com.wellerix.impala.jdbc.jdbc41.JDBC41AbstractDataSource;

public abstract class JDBC42AbstractDataSource extends JDBC41AbstractDataSource
{
    @Override
    protected JDBCObjectFactory createJDBCObjectFactory() 
    {
        return new JDBC42ObjectFactory();
    }

}
