/*
 * Holds the options for the CSV anonymize/de-anonymize command. JCommander fills the annotated
 * fields from the command line, and promptForMissingParams then fills the rest from standard
 * input. The order of calls matters: parse first, then set anonymize if the default is wrong, then
 * call promptForMissingParams. That method copies the first positional path into inputFilepath
 * before any prompt receives it. The password never comes from the command line and is always
 * prompted for.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.Parameter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a container for command line parameters passed for anonymization/de-anonymization
 * of a CSV file containing SQL queries as fields in rows.
 */
class CommandAnonymizeCsvOptions {

  /**
   * This is the unnamed positional parameter, so every bare argument lands in this list. Only
   * element 0 is ever read, so any further paths are ignored.
   */
  @Parameter(description = "Path to the CSV file to be anonymized", required = true,
      converter = PathConverter.class)
  List<Path> inputFilepaths = new ArrayList<Path>();

  /**
   * Stays null until promptForMissingParams copies element 0 of inputFilepaths into it, and every
   * prompt helper below is given this value.
   */
  Path inputFilepath;

  @Parameter(names = "--help", help = true)
  boolean help;

  @Parameter(names = { "--output", "-o" }, converter = PathConverter.class,
      description = "Path where to create the anonymized CSV file",
      validateValueWith = PathValidator.class)
  Path outputFilepath;

  @Parameter(names = { "--key", "-k" }, converter = PathConverter.class,
      description = "Path to a previously generated .passkey file",
      validateValueWith = PathValidator.class)
  Path passkeyFilepath;

  @Parameter(names = { "--errorfile", "-e" }, converter = PathConverter.class,
      description = "Path where the error CSV file will be created. "
          + "The file will contain the lines of the CSV that were not able to be anonymized.",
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
   * The short alias -h belongs to this flag, not to help, so help is reachable only through
   * --help.
   */
  @Parameter(names = { "--no_header", "-h" },
      description = "If there is no header row in the CSV")
  boolean noHeader = false;

  @Parameter(names = { "--query_col_number", "-q" }, required = true,
      description = "Position of the column in the CSV with the SQL queries. "
          + "Column positions are counted from the left, starting from 1.")
  int queryColNumber;

  /**
   * Like queryColNumber, these positions are 1-based, so the leftmost column is 1.
   */
  @Parameter(names = { "--anonymize_cols", "-z" },
      description =
      "Specifies which columns (other than the SQL queries column) to "
          + "anonymize/encrypt by identifying the column position. "
          + "Column positions are counted from the left, starting with 1. ")
  List<Integer> columnsToAnonymize = new ArrayList<Integer>();

  /**
   * Not bound to any option. It is passed as-is to the output-path prompt and negated to the
   * password prompt, so it must be set before promptForMissingParams runs.
   */
  boolean anonymize = true;

  /**
   * Prompt user to complete any missing command line parameters.
   */
  public void promptForMissingParams() {
    // The input file will be the first parameter, and there should only be one.
    inputFilepath = inputFilepaths.get(0);

    // Each prompt runs only when its option was not given, so a fully specified command line asks
    // only for the password.
    if (outputFilepath == null) {
      String prompt = "Please enter filepath to create the anonymized csv file";
      outputFilepath = CliUtils.getOutputFilepathFromSTDIN(inputFilepath, prompt, anonymize);
    }

    if (passkeyFilepath == null) {
      String prompt = "Please enter filepath to create the .passkey file";
      passkeyFilepath = CliUtils.getPasskeyFilepathFromSTDIN(inputFilepath, prompt);
    }

    if (errorFilepath == null) {
      String prompt = "Please enter filepath to create error file. "
          + "The file will contain the CSV records that could not be anonymized";
      errorFilepath = CliUtils.getErrorFilepathFromSTDIN(inputFilepath, prompt);
    }

    if (sourcePlatform == null) {
      sourcePlatform = CliUtils.getSourcePlatformFromSTDIN();
    }

    // Runs whatever was given on the command line; the flag passed is true when de-anonymizing.
    password = CliUtils.getStrongPasswordFromSTDIN(!anonymize);
  }
}
