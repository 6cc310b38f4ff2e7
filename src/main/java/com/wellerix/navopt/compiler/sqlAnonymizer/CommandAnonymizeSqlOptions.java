/*
 * Holds the options for the SQL-file anonymize command. It works like the CSV options but has no
 * column or header settings. After JCommander parsing, promptForMissingParams takes the first
 * positional path and prompts for each path or platform still null. It then always prompts for the
 * password.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a container for command line parameters passed for anonymization/de-anonymization
 * of a SQL file.
 */
@Parameters(commandDescription = "Anonymize semicolon-separated SQL file")
class CommandAnonymizeSqlOptions {

  /**
   * This is the unnamed positional parameter; only element 0 is used, so any extra paths are
   * ignored.
   */
  @Parameter(description = "Path to the semicolon-separated sql file to anonymize",
      converter = PathConverter.class, required = true)
  List<Path> inputFilepaths = new ArrayList<Path>();

  /**
   * Null until promptForMissingParams sets it from element 0 of inputFilepaths.
   */
  Path inputFilepath;

  @Parameter(names = "--help", help = true)
  boolean help;

  @Parameter(names = { "--output", "-o" }, converter = PathConverter.class,
      description = "Path where to create the semicolon-separated anonymized sql file",
      validateValueWith = PathValidator.class)
  Path outputFilepath;

  @Parameter(names = { "--key", "-k" }, converter = PathConverter.class,
      description = "Path to a previously generated .passkey file",
      validateValueWith = PathValidator.class)
  Path passkeyFilepath;

  @Parameter(names = { "--errorfile", "-e" }, converter = PathConverter.class,
      description = "Path where the error queries file will be created. "
          + "The file will contain the SQL queries that were not able to be anonymized.",
      validateValueWith = PathValidator.class)
  Path errorFilepath;

  @Parameter(names = { "--skip_identifiers", "-t" },
      description = "If provided, identifiers will remain in plaintext")
  boolean skipIdentifiers = false;

  @Parameter(names = { "--skip_literals", "-l" },
      description = "If provided, literals will remain in plaintext")
  boolean skipLiterals = false;

  @Parameter(names = { "--dbvendor", "-v" }, converter = SourcePlatformConverter.class,
      description = "Source platform of the input file")
  SourcePlatform sourcePlatform;

  char[] password;

  /**
   * Not an option. It is read by the output-path prompt and, negated, by the password prompt, so
   * it must be set before promptForMissingParams.
   */
  boolean anonymize = true;

  /**
   * Prompt user to complete any missing command line parameters.
   */
  public void promptForMissingParams() {
    // The input file will be the first parameter, and there should only be one.
    inputFilepath = inputFilepaths.get(0);

    // Prompts run only for values still null after parsing.
    if (outputFilepath == null) {
      String prompt = "Please enter filepath to create the anonymized sql file";
      outputFilepath = CliUtils.getOutputFilepathFromSTDIN(inputFilepath, prompt, anonymize);
    }

    if (passkeyFilepath == null) {
      String prompt = "Please enter filepath to create the .passkey file";
      passkeyFilepath = CliUtils.getPasskeyFilepathFromSTDIN(inputFilepath, prompt);
    }

    if (errorFilepath == null) {
      String prompt = "Please enter filepath to create error file. "
          + "The file will contain the SQL queries that could not be anonymized";
      errorFilepath = CliUtils.getErrorFilepathFromSTDIN(inputFilepath, prompt);
    }

    if (sourcePlatform == null) {
      sourcePlatform = CliUtils.getSourcePlatformFromSTDIN();
    }

    // Always runs; the argument is true when de-anonymizing.
    password = CliUtils.getStrongPasswordFromSTDIN(!anonymize);
  }
}
