/*
 * Gives the shared 4.1 data source the JDBC 4.2 object factory, so connections it creates produce
 * 4.2 objects.
 */
package com.wellerix.impala.jdbc.jdbc42.future;

import com.wellerix.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.wellerix.impala.jdbc.jdbc41.future.JDBC41AbstractDataSource;

public abstract class JDBC42AbstractDataSource extends JDBC41AbstractDataSource {

  @Override
  protected IJDBCObjectFactory createIJDBCObjectFactory() {
    return new JDBC42ObjectFactory();
  }
}
