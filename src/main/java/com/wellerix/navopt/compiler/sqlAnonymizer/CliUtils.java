package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.ParameterException;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Prompts on the terminal for the parameters missing from the command line. Answers are read a
 * line at a time straight from System.in, so none is lost between prompts.
 */
public class CliUtils {

  public static Path getOutputFilepathFromSTDIN(Path inputFilepath, String prompt,
      boolean anonymize) {
    return getFilepathFromSTDIN(prompt,
        sibling(inputFilepath, anonymize ? "_anonymized" : "_deanonymized", true));
  }

  public static Path getPasskeyFilepathFromSTDIN(Path inputFilepath, String prompt) {
    return getFilepathFromSTDIN(prompt, sibling(inputFilepath, ".passkey", false));
  }

  public static Path getErrorFilepathFromSTDIN(Path inputFilepath, String prompt) {
    return getFilepathFromSTDIN(prompt, sibling(inputFilepath, "_errors", true));
  }

  public static SourcePlatform getSourcePlatformFromSTDIN() {
    while (true) {
      System.out.print("Please enter the source platform "
          + Arrays.toString(SourcePlatform.values()) + ": ");
      try {
        return new SourcePlatformConverter().convert(readLine());
      } catch (ParameterException e) {
        System.out.println(e.getMessage());
      }
    }
  }

  /**
   * Asks once when de-anonymizing; when anonymizing, asks until a strong password (8 characters
   * or more, with a letter and a digit) is typed twice alike.
   */
  public static char[] getStrongPasswordFromSTDIN(boolean deanonymize) {
    while (true) {
      char[] password = readPassword("Please enter the password: ");
      if (deanonymize) {
        return password;
      }
      String text = new String(password);
      if (text.length() < 8 || !text.matches(".*\\p{L}.*") || !text.matches(".*\\d.*")) {
        System.out.println("The password needs 8 characters or more, with a letter and a digit");
      } else if (!Arrays.equals(password, readPassword("Please enter the password again: "))) {
        System.out.println("The passwords differ");
      } else {
        return password;
      }
    }
  }

  /**
   * The input file's name with its extension replaced by suffix, or with suffix put before the
   * extension, in the input file's folder.
   */
  private static Path sibling(Path inputFilepath, String suffix, boolean keepExtension) {
    String name = inputFilepath.getFileName().toString();
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 && keepExtension ? name.substring(dot) : "";
    return inputFilepath.resolveSibling(base + suffix + extension);
  }

  private static Path getFilepathFromSTDIN(String prompt, Path defaultPath) {
    System.out.print(prompt + " [" + defaultPath + "]: ");
    String answer = readLine().trim();
    return answer.isEmpty() ? defaultPath : Paths.get(answer);
  }

  private static char[] readPassword(String prompt) {
    Console console = System.console();
    if (console != null) {
      char[] password = console.readPassword(prompt);
      return password != null ? password : endOfInput();
    }
    System.out.print(prompt);
    return readLine().toCharArray();
  }

  private static String readLine() {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    try {
      for (int b = System.in.read(); b != '\n'; b = System.in.read()) {
        if (b < 0) {
          endOfInput();
        }
        if (b != '\r') {
          line.write(b);
        }
      }
    } catch (IOException e) {
      endOfInput();
    }
    return line.toString();
  }

  private static char[] endOfInput() {
    System.err.println("No more input: stopping");
    System.exit(1);
    return null;
  }
}
