package com.wellerix.navopt.compiler.sqlAnonymizer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text into tokens that are legal unquoted SQL identifiers, and decrypts them back. The
 * key is derived from the password and the key file blob (the salt kept in the .passkey file).
 */
public class Encryptor {

  /** An encrypted token: the prefix letter, then whole AES blocks in lowercase hex. */
  static final Pattern TOKEN = Pattern.compile("\\bx(?:[0-9a-f]{32})+\\b");

  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

  private final byte[] keyFileBlob;
  private final SecretKeySpec key;

  /**
   * A null keyFileBlob makes a new one of 16 random bytes.
   */
  public Encryptor(char[] password, byte[] keyFileBlob) {
    if (keyFileBlob == null) {
      keyFileBlob = new byte[16];
      new SecureRandom().nextBytes(keyFileBlob);
    }
    this.keyFileBlob = keyFileBlob;
    try {
      byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(new PBEKeySpec(password, keyFileBlob, 65536, 128)).getEncoded();
      key = new SecretKeySpec(secret, "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot derive the key", e);
    }
  }

  public byte[] getKeyFileBlob() {
    return keyFileBlob;
  }

  /**
   * The same text and key always give the same token.
   */
  public String encrypt(String text) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    StringBuilder token = new StringBuilder("x");
    for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
      token.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    }
    return token.toString();
  }

  public String decrypt(String token) throws GeneralSecurityException {
    byte[] bytes = new byte[(token.length() - 1) / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(token.substring(1 + 2 * i, 3 + 2 * i), 16);
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key);
    return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
  }
}
