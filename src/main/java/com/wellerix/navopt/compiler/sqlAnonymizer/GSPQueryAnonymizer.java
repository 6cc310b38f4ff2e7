/*
 * Anonymizes one SQL query with the General SQL Parser. The text must first pass a syntax check
 * for the platform's dialect. Each source token is then rewritten in place by type, and the first
 * statement's text is returned. When anonymizeIdentifiers is set, identifiers, including braced,
 * bracketed and double-quoted ones, are encrypted with the inherited encryptor. When
 * anonymizeConstants is set, numbers and single-quoted strings become fixed placeholders. Comments
 * are always blanked. De-anonymization is inherited.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;

import java.security.GeneralSecurityException;

/**
 * This class implements query anonymization using the General SQL Parser.
 */
public class GSPQueryAnonymizer extends QueryAnonymizer {

  /**
   * The argument order differs from the superclass constructor: the key blob moves from last to
   * third place.
   */
  public GSPQueryAnonymizer(SourcePlatform sourcePlatform, char[] password,
      boolean anonymizeConstants, boolean anonymizeIdentifiers, byte[] keyFileBlob) {
    super(sourcePlatform, password, keyFileBlob, anonymizeConstants, anonymizeIdentifiers);
  }

  @Override
  public String anonymizeQuery(String query) throws Exception {
    TGSqlParser sqlparser = new TGSqlParser(sourcePlatform.toEdbVendor());
    sqlparser.setSqltext(query);
    // Zero means the text parsed. Anything else aborts the whole query with a message on stderr
    // and an exception.
    int syntaxOk = sqlparser.checkSyntax();

    if (syntaxOk != 0) {
      System.err.println("ANON-9: Syntax Error. Skipping anonymization");
      throw new Exception("Could not parse query.");
    }

    // Tokenizing after the check produces the token list that the loop below edits in place.
    sqlparser.tokenizeSqltext();
    if (sqlparser.sourcetokenlist != null) {
      for (int i = 0; i < sqlparser.sourcetokenlist.size(); i++) {

        TSourceToken st = sqlparser.sourcetokenlist.get(i);

        try {
          String tokenString = st.toString();
          switch (st.tokentype) {
            case ttidentifier:
              // replace each identifer word with it's encryption
              if (anonymizeIdentifiers) {
                st.setString(encryptor.encrypt(tokenString));
              }
              break;

            case ttbrstring:
              // replace {brended string} with {encryption of brended string}
              if (anonymizeIdentifiers) {
                // The substring drops the first and last characters, the delimiters, so {abc}
                // becomes { + encrypt("abc") + }. The bracketed and double-quoted cases below
                // follow the same pattern.
                st.setString(
                    "{" + encryptor.encrypt(tokenString.substring(1, tokenString.length() - 1))
                    + "}");
              }
              break;

            case ttdbstring:
              // replace [bracketed string] with [encryption of bracketed string]
              if (anonymizeIdentifiers) {
                st.setString(
                    "[" + encryptor.encrypt(tokenString.substring(1, tokenString.length() - 1))
                    + "]");
              }
              break;

            case ttdqstring:
              // replace "dbl quoted string" with "encryption of double quoted string"
              if (anonymizeIdentifiers) {
                st.setString("\""
                    + encryptor.encrypt(tokenString.substring(1, tokenString.length() - 1))
                    + "\"");
              }
              break;

            case ttnumber:
              // Any token containing a dot counts as a decimal: 3.14 becomes 88.105, and 42
              // becomes 88.
              if (anonymizeConstants) {
                // replace integers with 88 and floating point numbers with 88.105, so each
                // number keeps its kind.
                if (tokenString.contains(".")) {
                  st.setString("88.105");
                } else {
                  st.setString("88");
                }
              }
              break;

            case ttsqstring:
              // single quoted string
              if (anonymizeConstants) {
                st.setString("'xplain'");
              }
              break;

            // Comments are blanked whatever the flags. A space, not an empty string, keeps the
            // tokens on either side apart.
            case ttbracketedcomment:
            case ttCPPComment:
            case ttsimplecomment:
              // remove comments
              st.setString(" ");
              break;

            default:
              break;
          }
        } catch (GeneralSecurityException e) {
          // Only encryption failures are caught here, and the new message carries the token's
          // text.
          throw new Exception("Cannot anonymize token: " + st.toString());
        }
      }
    }

    // Only statement 0 is returned, so any statement after the first is not in the output.
    return sqlparser.sqlstatements.get(0).toString();
  }

  /**
   * Demo: anonymizes one Teradata query with both flags on and no key blob, then de-anonymizes the
   * result and prints both.
   */
  public static void main(String[] args) throws Exception {
    String query = "select 0 AS FS_READY_TO_ENROLL_OPEN_LEADS from t1 a";

    QueryAnonymizer queryAnonymizer = new GSPQueryAnonymizer(SourcePlatform.TERADATA,
        "1234567890123456".toCharArray(), true, true,
        null);

    String anonymizedQuery = queryAnonymizer.anonymizeQuery(query);
    System.out.println(anonymizedQuery);

    String deanonymizedQuery = queryAnonymizer.deanonymizeQuery(anonymizedQuery);
    System.out.println(deanonymizedQuery);
  }

}
