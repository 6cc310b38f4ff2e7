/*
 * Reads a whole SQL file, splits it into queries on a delimiter, and exposes them as an Iterable.
 * Its iterator anonymizes or de-anonymizes each query lazily, when next is called. Every call to
 * iterator starts again from the first query, over the same query array and QueryAnonymizer.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class anonymizes or de-anonymizes a SQL file one query at a time.
 *
 */
public class SQLFileAnonymizer implements Iterable<String> {

  private String[] queries;
  private boolean anonymize;
  private QueryAnonymizer queryAnonymizer;

  /**
   * This iterator class anonymizes one query at a time when constructed over the input file of SQL
   * queries.
   */
  private final class AnonymizedQueryIterator implements Iterator<String> {

    private int queryNumberCursor = 0;
    private String[] queries;
    private boolean anonymize;
    private QueryAnonymizer qa;

    public AnonymizedQueryIterator(String[] queries, boolean anonymize, QueryAnonymizer qa) {
      this.queries = queries;
      this.anonymize = anonymize;
      this.qa = qa;
    }

    @Override
    public boolean hasNext() {
      return queryNumberCursor < queries.length;
    }

    @Override
    public String next() throws QueryAnonymizationException {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      String query = queries[queryNumberCursor];
      // Empty pieces are returned as empty strings without calling the anonymizer.
      if (query.isEmpty()) {
        queryNumberCursor++;
        return "";
      }

      try {
        if (anonymize) {
          return qa.anonymizeQuery(query);
        } else {
          return qa.deanonymizeQuery(query);
        }
      } catch (Exception e) {
        throw new QueryAnonymizationException(e, query, 0);
      } finally {
        queryNumberCursor++;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  public SQLFileAnonymizer(QueryAnonymizer queryAnonymizer,
      boolean anonymize, Path sqlFile, String delimiter) throws IOException {
    this.queryAnonymizer = queryAnonymizer;
    this.anonymize = anonymize;
    // Bytes are decoded with the platform default charset. split treats delimiter as a regular
    // expression and drops trailing empty pieces: with ";", the text a;;b; gives a, an empty
    // string and b.
    this.queries = new String(
        Files.readAllBytes(sqlFile)
        ).split(delimiter);
  }

  @Override
  public Iterator<String> iterator() {
    return new AnonymizedQueryIterator(queries, anonymize, queryAnonymizer);
  }

}
