/*
 * Drives the program end to end through main and run on files in a temporary folder, with prompt
 * answers fed through System.in. Anonymizing leaves q.passkey behind and the de-anonymize runs
 * read it, so each restoring test anonymizes first. Tokens differ with every new random key, so
 * the outputs are compared after each token is replaced by X.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLAnonymizerTest {

  private static final InputStream STDIN = System.in;
  /**
   * Under a test there is no console, so CliUtils reads passwords from System.in a line at a time;
   * the newline ends each answer.
   */
  private static final String PASSWORD = "Secret123\n";
  private static final String RESTORED =
      "select c1, c2 from t1 where c1 = 88 and c2 = 'xplain';\nselect count(*) from t2;\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void writeWorkload() throws IOException {
    // The second statement has its comment before a newline and then the ';', and the third cannot
    // be parsed, so it must land in the error file.
    Files.write(folder.getRoot().toPath().resolve("q.sql"),
        ("select c1, c2 from t1 where c1 = 5 and c2 = 'x';\n"
            + "select count(*) from t2 -- note\n;\nselect from where;\n").getBytes());
  }

  private String path(String name) {
    return folder.getRoot().toPath().resolve(name).toString();
  }

  private String read(String name) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path(name))));
  }

  /** Sets the answers the prompts read from System.in. */
  private static void answer(String answers) {
    System.setIn(new ByteArrayInputStream(answers.getBytes()));
  }

  @After
  public void restoreStdin() {
    System.setIn(STDIN);
  }

  private void anonymize(String platform, String... flags) throws IOException {
    List<String> args = new ArrayList<String>(Arrays.asList("anonymize_sql", path("q.sql"), "-v",
        platform, "-o", path("out.sql"), "-k", path("q.passkey"), "--errorfile", path("err.sql")));
    args.addAll(Arrays.asList(flags));
    // Anonymizing asks for the strong password twice to confirm it.
    answer(PASSWORD + PASSWORD);
    SQLAnonymizer.main(args.toArray(new String[0]));
  }

  private void deanonymize(String password, String input) throws IOException {
    answer(password);
    SQLAnonymizer.main(new String[] {"deanonymize_sql", path(input), "-v", "teradata", "-k",
        path("q.passkey"), "-o", path("back.sql"), "-e", path("err2.sql")});
  }

  @Test
  public void anonymizeSqlWritesResultsErrorsAndPasskey() throws IOException {
    anonymize("teradata");
    // The second statement's comment is gone and the whitespace before ';' is swallowed by the
    // delimiter.
    assertEquals("select X, X from X where X = 88 and X = 'xplain';\nselect X(*) from X;\n",
        read("out.sql").replaceAll("x[0-9a-f]{32}", "X"));
    assertEquals("select from where;\n", read("err.sql"));
    // The new key file blob is 16 random bytes.
    assertEquals(16, Files.size(Paths.get(path("q.passkey"))));
  }

  @Test
  public void deanonymizeSqlRestoresIdentifiers() throws IOException {
    anonymize("teradata");
    deanonymize(PASSWORD, "out.sql");
    assertEquals(RESTORED, read("back.sql"));
    assertEquals("", read("err2.sql"));
  }

  @Test
  public void wrongPasswordSendsQueriesToErrorFile() throws IOException {
    anonymize("teradata");
    deanonymize("Wrong1234\n", "out.sql");
    // With the wrong key every token fails to decrypt, so each statement goes to err2.sql written
    // exactly as in out.sql.
    assertEquals("", read("back.sql"));
    assertEquals(read("out.sql"), read("err2.sql"));
  }

  @Test
  public void skipFlagsKeepPlainTextOnEveryAnonymizer() throws IOException {
    // Each pass rewrites out.sql and reuses the q.passkey file made by the first pass. The
    // expected output shows that -t keeps identifiers plain and -l keeps literals; replacing " ,"
    // evens out the anonymizers' spacing.
    for (String platform : new String[] {"teradata", "hive", "impala"}) {
      anonymize(platform, "-t");
      assertEquals(platform, "select c1, c2 from t1 where c1 = 88 and c2 = 'xplain';",
          read("out.sql").split("\n")[0].replace(" ,", ","));
      anonymize(platform, "-l");
      assertEquals(platform, "select X, X from X where X = 5 and X = 'x';",
          read("out.sql").split("\n")[0].replace(" ,", ",").replaceAll("x[0-9a-f]{32}", "X"));
    }
  }

  @Test
  public void promptsTakeDefaultsAndAskAgainOnBadAnswers() throws IOException {
    // Three empty answers take the defaults, which sibling names q_anonymized.sql, q.passkey and
    // q_errors.sql. The platform "nosuch" is refused and asked again. The weak password and the
    // mismatched pair are asked again before a matching pair is accepted.
    answer("\n\n\nnosuch\nteradata\nweak\nSecret124\n" + PASSWORD + PASSWORD + PASSWORD);
    SQLAnonymizer.main(new String[] {"anonymize_sql", path("q.sql")});
    assertEquals("select from where;\n", read("q_errors.sql"));
    deanonymize(PASSWORD, "q_anonymized.sql");
    assertEquals(RESTORED, read("back.sql"));
  }

  private void csv(String command, String input, String password, String... flags)
      throws IOException {
    // Row 2 holds a query that cannot be parsed and row 4 has no query column, so both must land
    // in the error CSV.
    Files.write(Paths.get(path("q.csv")), ("id,user,query\n1,alice,\"select c1 from t1 where "
        + "c1 = 'x'\"\n2,bob,select from where\n3,carol,\"select c2, c3 from t2\"\n4,dave\n")
        .getBytes());
    // -q 3 is the query column and -z 2 encrypts the user column whole; outputs are named after
    // the input, so de-anonymizing outq.csv writes outoutq.csv.
    List<String> args = new ArrayList<String>(Arrays.asList(command, path(input), "-q", "3", "-z",
        "2", "-v", "teradata", "-k", path("q.passkey"), "-o", path("out" + input),
        "-e", path("err" + input)));
    args.addAll(Arrays.asList(flags));
    answer(password);
    SQLAnonymizer.main(args.toArray(new String[0]));
  }

  @Test
  public void anonymizeCsvSendsFailedRowsToErrorCsv() throws IOException {
    csv("anonymize_csv", "q.csv", PASSWORD + PASSWORD);
    assertEquals("id,user,query\r\n1,X,select X from X where X = 'xplain'\r\n"
        + "3,X,\"select X, X from X\"\r\n", read("outq.csv").replaceAll("x[0-9a-f]{32}", "X"));
    assertEquals("id,user,query\r\n2,bob,select from where\r\n4,dave\r\n", read("errq.csv"));
  }

  @Test
  public void deanonymizeCsvRestoresUsersAndIdentifiers() throws IOException {
    csv("anonymize_csv", "q.csv", PASSWORD + PASSWORD);
    csv("deanonymize_csv", "outq.csv", PASSWORD);
    assertEquals("id,user,query\r\n1,alice,select c1 from t1 where c1 = 'xplain'\r\n"
        + "3,carol,\"select c2, c3 from t2\"\r\n", read("outoutq.csv"));
  }

  @Test
  public void noHeaderTreatsFirstLineAsData() throws IOException {
    csv("anonymize_csv", "q.csv", PASSWORD + PASSWORD, "--no_header");
    assertEquals("id,user,query\r\n2,bob,select from where\r\n4,dave\r\n", read("errq.csv"));
    // With --no_header the line "id,user,query" is data, and its query "query" fails, so it goes
    // to the error CSV and the output starts with row 1.
    assertEquals('1', read("outq.csv").charAt(0));
  }

  @Test
  public void badCommandLinesFail() throws IOException {
    // Help gives 0; an unknown option, a bad platform and a missing input file give 1. run is
    // called directly because main would exit the JVM.
    assertEquals(0, SQLAnonymizer.run(new String[] {"anonymize_sql", "--help"}));
    assertEquals(0, SQLAnonymizer.run(new String[] {"deanonymize_csv", "--help"}));
    assertEquals(1, SQLAnonymizer.run(new String[] {"anonymize_sql", path("q.sql"), "--bogus"}));
    assertEquals(1, SQLAnonymizer.run(new String[] {"anonymize_sql", path("q.sql"), "-v", "x"}));
    assertEquals(1, SQLAnonymizer.run(new String[] {"anonymize_sql"}));
    // The password is asked before the missing passkey file is found, so an answer is needed.
    answer(PASSWORD);
    assertEquals(1, SQLAnonymizer.run(new String[] {"deanonymize_sql", path("q.sql"), "-v",
        "hive", "-k", path("none.passkey"), "-o", path("back.sql"), "-e", path("err2.sql")}));
  }
}
