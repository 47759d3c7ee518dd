/*
 * Supplies the JDBC 4.2 object factory to the shared driver base, so every object the driver
 * builds is a 4.2 variant.
 */
package com.wellerix.impala.jdbc.jdbc42;

import com.wellerix.impala.jdbc.common.AbstractDriver;
import com.wellerix.impala.jdbc.common.JDBCObjectFactory;

public abstract class JDBC42AbstractDriver extends AbstractDriver {

  @Override
  protected JDBCObjectFactory createJDBCObjectFactory() {
    return new JDBC42ObjectFactory();
  }
}
