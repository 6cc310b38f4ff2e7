/*
 * Anonymizes one query by scanning it with the Impala SQL scanner and rebuilding it symbol by
 * symbol. Each symbol is followed by a space, and whitespace runs are collapsed at the end. The
 * switch keys on raw symbol ids. One id emits a comma, one encrypts the symbol's value, two
 * replace numeric values with 88 or 88.105, and one writes a string value as 'xplain' or requotes
 * it. Of the remaining symbols, keywords emit their value and all others emit the text from the
 * scanner's id map.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.wellerix.impala.analysis.SqlScanner;

import java.io.IOException;
import java.io.StringReader;

import java_cup.runtime.Symbol;

/**
 * This class implements query anonymization for Impala.
 *
 */
public class ImpalaQueryAnonymizer extends QueryAnonymizer {

  public ImpalaQueryAnonymizer(SourcePlatform sourcePlatform, char[] password,
      boolean anonymizeConstants, boolean anonymizeIdentifiers, byte[] keyFileBlob) {
    super(sourcePlatform, password, keyFileBlob, anonymizeConstants, anonymizeIdentifiers);
  }

  @Override
  public String anonymizeQuery(String query) throws Exception {
    Symbol sym;
    SqlScanner scanner = new SqlScanner(new StringReader(query));
    StringBuilder anonQuery = new StringBuilder();

    try {
      // Scanning stops on a null symbol or on symbol id 0.
      while ((sym = scanner.next_token()) != null && sym.sym != 0) {
        // symbol ids are the Impala scanner's numeric token ids
        switch(sym.sym) {
          case 182:
            anonQuery.append(",");
            break;
          case 204:
            // replace each identifier word with its encryption
            anonQuery.append(
                anonymizeIdentifiers ? encryptor.encrypt((String) sym.value) : sym.value);
            break;
          case 208:
            // replace integers with 88
            anonQuery.append(anonymizeConstants ? "88" : sym.value);
            break;
          case 209:
            // replace FP numbers with 88.105
            anonQuery.append(anonymizeConstants ? "88.105" : sym.value);
            break;
          case 210:
            // When constants are kept, the value is wrapped in added single quotes, so a value abc
            // comes out as 'abc'.
            anonQuery.append(anonymizeConstants ? "'xplain'" : "'" + sym.value + "'");
            break;
          default:
            if (SqlScanner.isKeyword(sym.sym)) {
              anonQuery.append(sym.value);
            } else {
              // Symbols that are not keywords are written back from the scanner's id map rather
              // than from their value.
              anonQuery.append(SqlScanner.tokenIdMap.get(sym.sym));
            }
        }
        anonQuery.append(" ");
      }
    } catch (IOException e) {
      // scanning stops; the caller gets the error
      throw e;
    } catch (Exception e) {
      // scanning stops; the caller gets the error
      throw e;
    }

    return anonQuery.toString().replaceAll("\\s+", " ").trim();
  }

  /**
   * Demo: prints only the anonymized form of one query.
   */
  public static void main(String[] args) throws Exception {
    String query = "select t1.c1, t1.c2 from t1 where t1.c1 = 'hello' and t1.c2 = 'world'";

    ImpalaQueryAnonymizer queryAnonymizer = new ImpalaQueryAnonymizer(SourcePlatform.TERADATA,
        "1234567890123456".toCharArray(), true, true,
        null);

    String anonymizedQuery = queryAnonymizer.anonymizeQuery(query);
    System.out.println(anonymizedQuery);
  }

}
