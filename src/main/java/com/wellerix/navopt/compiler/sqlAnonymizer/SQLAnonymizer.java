/*
 * Parses the command line with JCommander into one of four commands, asks on the terminal for
 * whatever it lacks, then streams the SQL statements or CSV rows through a QueryAnonymizer. Each
 * item that succeeds goes to the output file and each one that fails goes unchanged to the error
 * file, so one bad query never stops the run. The key file blob in the .passkey file ties runs
 * together: anonymizing writes it or reuses it, and de-anonymizing needs the same file and the
 * same password to decrypt the tokens.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * The program: anonymizes or de-anonymizes a SQL workload, a SQL file or a CSV file.
 */
public class SQLAnonymizer {

  /** Splits at each ';' and swallows the whitespace after it, so no blank piece is left. */
  static final String DELIMITER = ";\\s*";

  /**
   * System.exit is called only for a nonzero status, so a caller in the same JVM, such as the
   * tests, gets control back after a successful run.
   */
  public static void main(String[] args) throws IOException {
    int status = run(args);
    if (status != 0) {
      System.exit(status);
    }
  }

  /**
   * Runs the command line and returns the exit status.
   */
  static int run(String[] args) throws IOException {
    // The de-anonymize commands reuse the option classes with anonymize set to false before
    // parsing; parsing fills only the fields given on the command line, so this value stays as
    // set.
    CommandAnonymizeSqlOptions deanonymizeSql = new CommandAnonymizeSqlOptions();
    deanonymizeSql.anonymize = false;
    CommandAnonymizeCsvOptions deanonymizeCsv = new CommandAnonymizeCsvOptions();
    deanonymizeCsv.anonymize = false;
    JCommander commander = JCommander.newBuilder().programName("sql-anonymizer")
        .addCommand("anonymize_sql", new CommandAnonymizeSqlOptions())
        .addCommand("deanonymize_sql", deanonymizeSql)
        .addCommand("anonymize_csv", new CommandAnonymizeCsvOptions())
        .addCommand("deanonymize_csv", deanonymizeCsv)
        .build();
    try {
      commander.parse(args);
    } catch (ParameterException e) {
      // Unknown options, including an unknown '-' argument refused by PathConverter, and bad
      // platform names end up here with status 1.
      System.err.println(e.getMessage());
      usage(commander);
      return 1;
    }
    // With no command named there is nothing to run, so the whole program's usage is printed.
    if (commander.getParsedCommand() == null) {
      usage(commander);
      return 1;
    }
    // The object registered for the parsed command is the one JCommander filled; its class chooses
    // SQL or CSV handling, and its anonymize field chooses the direction.
    Object options = commander.getCommands().get(commander.getParsedCommand()).getObjects().get(0);
    if (options instanceof CommandAnonymizeSqlOptions) {
      return runSql(commander, (CommandAnonymizeSqlOptions) options);
    }
    return runCsv(commander, (CommandAnonymizeCsvOptions) options);
  }

  private static void usage(JCommander commander) {
    // Prints only the named command's usage when a command was recognised, and the usage of every
    // command otherwise.
    if (commander.getParsedCommand() == null) {
      commander.usage();
    } else {
      commander.getUsageFormatter().usage(commander.getParsedCommand());
    }
  }

  private static int runSql(JCommander commander, CommandAnonymizeSqlOptions options)
      throws IOException {
    // Help returns status 0 before any prompt, so no file is read or written.
    if (options.help) {
      usage(commander);
      return 0;
    }
    // Must run before openAnonymizer, because the passkey path, the platform and the password may
    // all come from prompts.
    options.promptForMissingParams();
    QueryAnonymizer anonymizer = openAnonymizer(options.passkeyFilepath, options.anonymize,
        options.sourcePlatform, options.password, options.skipLiterals, options.skipIdentifiers);
    if (anonymizer == null) {
      return 1;
    }
    int done = 0;
    int failed = 0;
    // next() either returns a processed statement or throws QueryAnonymizationException carrying
    // the raw one; the catch below records the failure and the loop goes on.
    Iterator<String> results = new SQLFileAnonymizer(anonymizer, options.anonymize,
        options.inputFilepath, DELIMITER).iterator();
    try (Writer output = Files.newBufferedWriter(options.outputFilepath);
        Writer errors = Files.newBufferedWriter(options.errorFilepath)) {
      while (results.hasNext()) {
        try {
          // The delimiter ";\s*" consumed the semicolon and the whitespace after it, so ";\n" is
          // added back after each statement.
          output.write(results.next() + ";\n");
          done++;
        } catch (QueryAnonymizationException e) {
          errors.write(e.getQuery() + ";\n");
          failed++;
        }
      }
    }
    // The status is 0 whenever the files were processed; failed queries are only counted in the
    // report.
    return report(done, failed, "queries", options.outputFilepath, options.errorFilepath);
  }

  /**
   * Copies the header row, unless there is none, to the output and the error CSV; a row whose query
   * fails, or that lacks a column, goes unchanged to the error CSV.
   */
  private static int runCsv(JCommander commander, CommandAnonymizeCsvOptions options)
      throws IOException {
    if (options.help) {
      usage(commander);
      return 0;
    }
    options.promptForMissingParams();
    QueryAnonymizer anonymizer = openAnonymizer(options.passkeyFilepath, options.anonymize,
        options.sourcePlatform, options.password, options.skipLiterals, options.skipIdentifiers);
    if (anonymizer == null) {
      return 1;
    }
    int done = 0;
    int failed = 0;
    // CSVFormat.DEFAULT ends records with CRLF and quotes only the fields that need it, such as a
    // query containing a comma.
    try (CSVParser records = CSVParser.parse(options.inputFilepath, StandardCharsets.UTF_8,
            CSVFormat.DEFAULT);
        CSVPrinter output = new CSVPrinter(Files.newBufferedWriter(options.outputFilepath),
            CSVFormat.DEFAULT);
        CSVPrinter errors = new CSVPrinter(Files.newBufferedWriter(options.errorFilepath),
            CSVFormat.DEFAULT)) {
      for (CSVRecord record : records) {
        // Record 1 is the header unless --no_header is given; the header is copied to both files
        // so the error CSV keeps its column names.
        if (!options.noHeader && record.getRecordNumber() == 1) {
          output.printRecord(record);
          errors.printRecord(record);
          continue;
        }
        try {
          output.printRecord(anonymizeRow(record, options, anonymizer));
          done++;
        } catch (Exception e) {
          errors.printRecord(record);
          failed++;
        }
      }
    }
    return report(done, failed, "rows", options.outputFilepath, options.errorFilepath);
  }

  /**
   * The row with its query column anonymized and each -z column encrypted whole, or the reverse.
   */
  private static List<String> anonymizeRow(CSVRecord record, CommandAnonymizeCsvOptions options,
      QueryAnonymizer anonymizer) throws Exception {
    // The copy gives a list that set can change without touching the parsed record.
    List<String> values = new ArrayList<String>(record.toList());
    // Column numbers on the command line start at 1, so -q 3 means index 2.
    int query = options.queryColNumber - 1;
    values.set(query, options.anonymize ? anonymizer.anonymizeQuery(values.get(query))
        : anonymizer.deanonymizeQuery(values.get(query)));
    for (int column : options.columnsToAnonymize) {
      String value = values.get(column - 1);
      // A -z value is encrypted whole, so "alice" becomes a single token; decrypting a value that
      // is not a token throws, and that row goes to the error CSV.
      values.set(column - 1, options.anonymize ? anonymizer.encryptor.encrypt(value)
          : anonymizer.encryptor.decrypt(value));
    }
    return values;
  }

  /**
   * Reads the .passkey file and reuses its key file blob; else, when anonymizing, makes a new one
   * and writes it there. Returns null when de-anonymizing without a .passkey file.
   */
  private static QueryAnonymizer openAnonymizer(Path passkeyFilepath, boolean anonymize,
      SourcePlatform platform, char[] password, boolean skipLiterals, boolean skipIdentifiers)
      throws IOException {
    byte[] keyFileBlob = null;
    // An existing blob is reused even when anonymizing, so repeated runs with the same password
    // give the same tokens.
    if (Files.exists(passkeyFilepath)) {
      keyFileBlob = Files.readAllBytes(passkeyFilepath);
    } else if (!anonymize) {
      System.err.println("No .passkey file at " + passkeyFilepath);
      return null;
    }
    QueryAnonymizer anonymizer;
    // Only HIVE and IMPALA get their own anonymizers; every other platform goes to
    // GSPQueryAnonymizer.
    switch (platform) {
      case HIVE:
        anonymizer = new HiveQueryAnonymizer(platform, password, !skipLiterals, !skipIdentifiers,
            keyFileBlob);
        break;
      case IMPALA:
        anonymizer = new ImpalaQueryAnonymizer(platform, password, !skipLiterals,
            !skipIdentifiers, keyFileBlob);
        break;
      default:
        anonymizer = new GSPQueryAnonymizer(platform, password, !skipLiterals, !skipIdentifiers,
            keyFileBlob);
    }
    // A null blob here means the Encryptor made a fresh 16-byte one; it must be saved, or the
    // output could never be de-anonymized.
    if (keyFileBlob == null) {
      Files.write(passkeyFilepath, anonymizer.getKeyFileBlob());
    }
    return anonymizer;
  }

  private static int report(int done, int failed, String what, Path output, Path errors) {
    System.out.println(
        done + " " + what + " written to " + output + ", " + failed + " to " + errors);
    return 0;
  }
}
