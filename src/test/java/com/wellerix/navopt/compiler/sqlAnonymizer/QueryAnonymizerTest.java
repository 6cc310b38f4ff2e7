/*
 * Runs the same query through each of the three anonymizers and back. Identifiers must become
 * tokens and literals fixed masks, the comment must be dropped, and de-anonymizing must bring back
 * the identifiers only. Text each anonymizer cannot handle must throw.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryAnonymizerTest {

  private static final char[] PASSWORD = "Secret123".toCharArray();
  private static final String QUERY = "select c1 from t1 where c1 = 5 and c2 = 'x' -- note";

  private static void assertRoundTrip(QueryAnonymizer anonymizer) throws Exception {
    String anonymized = anonymizer.anonymizeQuery(QUERY);
    // A null blob gives each anonymizer a fresh random key, so tokens are compared only as X.
    assertEquals("select X from X where X = 88 and X = 'xplain'",
        anonymized.replaceAll("x[0-9a-f]{32}", "X"));
    // The masked literals 88 and 'xplain' stay masked after the round trip; only tokens are
    // decrypted.
    assertEquals("select c1 from t1 where c1 = 88 and c2 = 'xplain'",
        anonymizer.deanonymizeQuery(anonymized));
  }

  @Test
  public void gspAnonymizesAndRestores() throws Exception {
    assertRoundTrip(new GSPQueryAnonymizer(SourcePlatform.TERADATA, PASSWORD, true, true, null));
  }

  @Test
  public void hiveAnonymizesAndRestores() throws Exception {
    assertRoundTrip(new HiveQueryAnonymizer(SourcePlatform.HIVE, PASSWORD, true, true, null));
  }

  @Test
  public void impalaAnonymizesAndRestores() throws Exception {
    assertRoundTrip(new ImpalaQueryAnonymizer(SourcePlatform.IMPALA, PASSWORD, true, true, null));
  }

  @Test(expected = Exception.class)
  public void gspRefusesQueryItCannotParse() throws Exception {
    new GSPQueryAnonymizer(SourcePlatform.TERADATA, PASSWORD, true, true, null)
        .anonymizeQuery("select from where");
  }

  @Test(expected = Exception.class)
  public void impalaRefusesQueryItCannotScan() throws Exception {
    new ImpalaQueryAnonymizer(SourcePlatform.IMPALA, PASSWORD, true, true, null)
        .anonymizeQuery("select c1 from t1 ` c2");
  }

  @Test(expected = Exception.class)
  public void hiveRefusesQueryItCannotLex() throws Exception {
    new HiveQueryAnonymizer(SourcePlatform.HIVE, PASSWORD, true, true, null)
        .anonymizeQuery("select c1 from t1 # c2");
  }
}
