package com.wellerix.navopt.compiler.sqlAnonymizer;

import gudusoft.gsqlparser.EDbVendor;

/**
 * The SQL dialects a workload can come from.
 */
public enum SourcePlatform {
  TERADATA, ORACLE, MSSQL, MYSQL, HIVE, IMPALA;

  /**
   * The General SQL Parser vendor of this platform.
   */
  public EDbVendor toEdbVendor() {
    return EDbVendor.valueOf("dbv" + name().toLowerCase());
  }
}
