package com.wellerix.navopt.compiler.sqlAnonymizer;

/**
 * Thrown when a query cannot be anonymized or de-anonymized; it keeps the query so the program can
 * write it to the error file.
 */
public class QueryAnonymizationException extends RuntimeException {

  private final String query;

  public QueryAnonymizationException(Exception cause, String query, int number) {
    super("Query " + number + " failed: " + cause.getMessage(), cause);
    this.query = query;
  }

  public String getQuery() {
    return query;
  }
}
