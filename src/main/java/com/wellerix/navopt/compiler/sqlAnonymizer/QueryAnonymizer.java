package com.wellerix.navopt.compiler.sqlAnonymizer;

import java.util.regex.Matcher;

/**
 * Base of the query anonymizers: each lexes a query its own way, encrypting identifiers and
 * masking literals; de-anonymizing decrypts the encrypted tokens whatever lexed them.
 */
public abstract class QueryAnonymizer {

  protected final SourcePlatform sourcePlatform;
  protected final Encryptor encryptor;
  protected final boolean anonymizeConstants;
  protected final boolean anonymizeIdentifiers;

  public QueryAnonymizer(SourcePlatform sourcePlatform, char[] password, byte[] keyFileBlob,
      boolean anonymizeConstants, boolean anonymizeIdentifiers) {
    this.sourcePlatform = sourcePlatform;
    this.encryptor = new Encryptor(password, keyFileBlob);
    this.anonymizeConstants = anonymizeConstants;
    this.anonymizeIdentifiers = anonymizeIdentifiers;
  }

  public abstract String anonymizeQuery(String query) throws Exception;

  /**
   * Replaces every encrypted token in the query by its decryption and leaves the rest as it is.
   */
  public String deanonymizeQuery(String query) throws Exception {
    Matcher matcher = Encryptor.TOKEN.matcher(query);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String plain = encryptor.decrypt(matcher.group());
      matcher.appendReplacement(result, Matcher.quoteReplacement(plain));
    }
    return matcher.appendTail(result).toString();
  }

  public byte[] getKeyFileBlob() {
    return encryptor.getKeyFileBlob();
  }
}
