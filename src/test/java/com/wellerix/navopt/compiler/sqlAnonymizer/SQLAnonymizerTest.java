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
  private static final String PASSWORD = "Secret123\n";
  private static final String RESTORED =
      "select c1, c2 from t1 where c1 = 88 and c2 = 'xplain';\nselect count(*) from t2;\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void writeWorkload() throws IOException {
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
    assertEquals("select X, X from X where X = 88 and X = 'xplain';\nselect X(*) from X;\n",
        read("out.sql").replaceAll("x[0-9a-f]{32}", "X"));
    assertEquals("select from where;\n", read("err.sql"));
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
    assertEquals("", read("back.sql"));
    assertEquals(read("out.sql"), read("err2.sql"));
  }

  @Test
  public void skipFlagsKeepPlainTextOnEveryAnonymizer() throws IOException {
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
    answer("\n\n\nnosuch\nteradata\nweak\nSecret124\n" + PASSWORD + PASSWORD + PASSWORD);
    SQLAnonymizer.main(new String[] {"anonymize_sql", path("q.sql")});
    assertEquals("select from where;\n", read("q_errors.sql"));
    deanonymize(PASSWORD, "q_anonymized.sql");
    assertEquals(RESTORED, read("back.sql"));
  }

  @Test
  public void badCommandLinesFail() throws IOException {
    assertEquals(0, SQLAnonymizer.run(new String[] {"anonymize_sql", "--help"}));
    assertEquals(1, SQLAnonymizer.run(new String[] {"anonymize_sql", path("q.sql"), "--bogus"}));
    assertEquals(1, SQLAnonymizer.run(new String[] {"anonymize_sql", path("q.sql"), "-v", "x"}));
    assertEquals(1, SQLAnonymizer.run(new String[] {"anonymize_sql"}));
    answer(PASSWORD);
    assertEquals(1, SQLAnonymizer.run(new String[] {"deanonymize_sql", path("q.sql"), "-v",
        "hive", "-k", path("none.passkey"), "-o", path("back.sql"), "-e", path("err2.sql")}));
  }
}
