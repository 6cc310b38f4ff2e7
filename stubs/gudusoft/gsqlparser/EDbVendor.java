// Stand-in for General SQL Parser (commercial, served by no registry): the SQL vendors.
package gudusoft.gsqlparser;

public enum EDbVendor {
  dbvteradata, dbvoracle, dbvmssql, dbvmysql, dbvhive, dbvimpala
}
