package com.wellerix.impala.jdbc.jdbc42.future;

import com.wellerix.impala.jdbc.interfaces.IJDBCObjectFactory;
import com.wellerix.impala.jdbc.jdbc41.future.JDBC41AbstractDriver;

/**
 * Driver base class that creates the JDBC 4.2 versions of driver objects.
 */
public abstract class JDBC42AbstractDriver extends JDBC41AbstractDriver {

  @Override
  protected IJDBCObjectFactory createIJDBCObjectFactory() {
    return new JDBC42ObjectFactory();
  }
}
