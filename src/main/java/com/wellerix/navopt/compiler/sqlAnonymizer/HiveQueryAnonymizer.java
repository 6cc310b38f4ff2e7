/*
 * Anonymizes one query by running Hive's lexer over it and rebuilding the text token by token,
 * with no full parse. When anonymizeConstants is set, integer-like and decimal tokens become 88
 * and 88.105 and string literals become 'xplain'. When anonymizeIdentifiers is set, identifiers
 * are encrypted. Comments always become a space, and every other token passes through unchanged.
 * Lexer errors are collected during the loop and raised afterwards.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import org.antlr.runtime.Token;
import org.apache.hadoop.hive.ql.parse.HiveLexer;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseException;

/**
 * This class implements query anonymization using the Hive lexer.
 */
public class HiveQueryAnonymizer extends QueryAnonymizer {

  public HiveQueryAnonymizer(
      SourcePlatform sourcePlatform,
      char[] password,
      boolean anonymizeConstants,
      boolean anonymizeIdentifiers,
      byte[] keyFileBlob) {
    // The key blob moves from last place here to third in the superclass call.
    super(sourcePlatform, password, keyFileBlob, anonymizeConstants, anonymizeIdentifiers);
  }

  @Override
  public String anonymizeQuery(String query) throws Exception {
    ParseDriver.HiveLexerX lexer = new ParseDriver().new HiveLexerX(new ParseDriver().new ANTLRNoCaseStringStream(query));
    StringBuilder anonQuery = new StringBuilder();
    // The loop ends on a null token or at end of input.
    for (Token token = lexer.nextToken(); token != null && token.getType() != Token.EOF;
         token = lexer.nextToken()) {
      // token types are the Hive lexer's token ids
      switch(token.getType()) {
        case HiveLexer.BigintLiteral:
        case HiveLexer.Number:
        case HiveLexer.SmallintLiteral:
        case HiveLexer.TinyintLiteral:
          // replace integer-like tokens with 88
          anonQuery.append(anonymizeConstants ? "88" : token.getText());
          break;
        case HiveLexer.COMMENT:
          // replaced by whitespace
          anonQuery.append(" ");
          break;
        case HiveLexer.DecimalLiteral:
          // replace floating point numbers with 88.105
          anonQuery.append(anonymizeConstants ? "88.105" : token.getText());
          break;
        case HiveLexer.Identifier:
          // replace each identifier word with its encryption
          anonQuery.append(
              anonymizeIdentifiers ? encryptor.encrypt(token.getText()) : token.getText());
          break;
        case HiveLexer.StringLiteral:
          // replace string constants with 'xplain'
          anonQuery.append(anonymizeConstants ? "'xplain'" : token.getText());
          break;
        default:
          anonQuery.append(token.getText());
      }
      // A space after every token keeps neighbors apart; the final replaceAll collapses the
      // resulting runs.
      anonQuery.append(" ");
    }
    // the lexer skips a character it cannot read and keeps the error
    if (!lexer.getErrors().isEmpty()) {
      // Checked only after the whole query is lexed, so all errors are reported together and the
      // partly built text is discarded.
      throw new ParseException(lexer.getErrors());
    }

    // Example: with identifiers kept and constants on, c1 = 5 becomes c1 = 88, whatever spacing
    // the input had.
    return anonQuery.toString().replaceAll("\\s+", " ").trim();
  }

  /**
   * Demo: anonymizes one query with both flags on, then de-anonymizes it and prints both results.
   */
  public static void main(String[] args) throws Exception {
    String query = "select t1.c1, t1.c2 from t1 where t1.c1 = 5 and t1.c2 = 'world'";

    HiveQueryAnonymizer queryAnonymizer = new HiveQueryAnonymizer(SourcePlatform.TERADATA,
        "1234567890123456".toCharArray(), true, true,
        null);

    String anonymizedQuery = queryAnonymizer.anonymizeQuery(query);
    System.out.println(anonymizedQuery);

    String deanonymizedQuery = queryAnonymizer.deanonymizeQuery(anonymizedQuery);
    System.out.println(deanonymizedQuery);
  }

}
