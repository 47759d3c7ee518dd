/*
 * Impala driver for JDBC 4.2 that only changes which class is reported as the Hive common driver
 * class.
 */
package com.wellerix.impala.impala.common;

import com.wellerix.impala.impala.core.ImpalaJDBCDriver;
import com.wellerix.impala.support.exceptions.ErrorException;

public class ImpalaJDBC42Driver extends ImpalaJDBCDriver {

  public ImpalaJDBC42Driver() throws ErrorException {
    super();
  }

  @Override
  protected Class<?> getHiveCommonDriverClass() {
    return getClass().getSuperclass().getSuperclass();
  }

}
