/*
 * JDBC driver entry point for Impala: its static block passes a new Driver and the
 * ImpalaJDBC42Driver class name to AbstractDriver.initialize. It parses sub-names and creates
 * objects the same way as DataSource.
 */
package com.wellerix.impala.jdbc;

import com.wellerix.impala.hivecommon.core.CoreUtils;
import com.wellerix.impala.impala.common.ImpalaJDBC42Driver;
import com.wellerix.impala.impala.common.ImpalaJDBCObjectFactory;
import com.wellerix.impala.jdbc.common.AbstractDriver;
import com.wellerix.impala.jdbc.common.JDBCObjectFactory;
import com.wellerix.impala.jdbc.jdbc42.JDBC42AbstractDriver;
import com.wellerix.support.InvariantName;

import java.util.Properties;

@InvariantName
public class Driver extends JDBC42AbstractDriver{


  static {
    try {
      AbstractDriver.initialize(new Driver(), ImpalaJDBC42Driver.class.getName());
    }
    catch(Exception e) {
      // Failures are only printed to standard error, so loading the class does not fail.
      System.err.println(e.getLocalizedMessage());
    }
  }

  @Override
  protected String getSubProtocol() {
    return "impala";
  }

  @Override
  protected boolean parseSubName(String subName, Properties info) {
    boolean result = CoreUtils.parseSubName(subName, info);
    // As in DataSource, these overwrite any parsed values, whatever the parse result.
    info.put("HiveServerType", "2");
    info.put("DatabaseType", "Impala");
    return result;
  }

  @Override
  protected JDBCObjectFactory createJDBCObjectFactory() {
    return new ImpalaJDBCObjectFactory();
  }

}
