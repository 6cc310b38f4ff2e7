// Stand-in for the maker's Impala SQL scanner (not to be fetched): a small hand-written scanner
// with the symbol ids that ImpalaQueryAnonymizer reads.
package com.wellerix.impala.analysis;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java_cup.runtime.Symbol;

public class SqlScanner {

  public static final int EOF = 0;
  public static final int COMMA = 182;
  public static final int IDENT = 204;
  public static final int INTEGER_LITERAL = 208;
  public static final int DECIMAL_LITERAL = 209;
  public static final int STRING_LITERAL = 210;

  /** Keyword ids are 1 + their index here. */
  private static final List<String> KEYWORDS = Arrays.asList((
      "select from where as and or not in is null like between exists case when then else end "
      + "join inner left right outer full cross on using group by order having limit offset "
      + "distinct all union insert into overwrite values table partition with asc desc "
      + "true false").split(" "));

  /** Other symbol ids are 150 + their index here. */
  private static final List<String> SYMBOLS = Arrays.asList("<=", ">=", "!=", "<>", "||", "&&",
      "(", ")", ".", "*", "=", "<", ">", "+", "-", "/", "%", ";", ":", "[", "]", "!", "~", "&",
      "|", "^");

  public static final Map<Integer, String> tokenIdMap = new HashMap<Integer, String>();

  static {
    for (int i = 0; i < SYMBOLS.size(); i++) {
      tokenIdMap.put(150 + i, SYMBOLS.get(i));
    }
  }

  /** Whitespace and comments, skipped; then one group a kind of symbol, in the order of ids. */
  private static final Pattern TOKEN = Pattern.compile("(?:\\s+|--[^\\n]*|/\\*.*?\\*/)*"
      + "(?:(,)|([\\p{L}_][\\p{L}\\p{N}_]*)|`([^`]*)`|(\\d+\\.\\d*|\\.\\d+)|(\\d+)"
      + "|'((?:[^'\\\\]|\\\\.)*)'|\"((?:[^\"\\\\]|\\\\.)*)\"|([<>!]=|<>|\\|\\||&&|[^\\s\\w])|$)",
      Pattern.DOTALL);

  private static final int[] GROUP_IDS = {COMMA, IDENT, IDENT, DECIMAL_LITERAL, INTEGER_LITERAL,
    STRING_LITERAL, STRING_LITERAL};

  private final Matcher matcher;

  public SqlScanner(Reader reader) throws IOException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
      text.append(buffer, 0, n);
    }
    matcher = TOKEN.matcher(text);
  }

  public static boolean isKeyword(Integer id) {
    return id >= 1 && id <= KEYWORDS.size();
  }

  /**
   * The next symbol, or one with id EOF at the end of the text.
   */
  public Symbol next_token() throws IOException {
    if (!matcher.lookingAt()) {
      throw new IOException("Unexpected character at " + matcher.regionStart());
    }
    Symbol symbol = symbol();
    matcher.region(matcher.end(), matcher.regionEnd());
    return symbol;
  }

  private Symbol symbol() throws IOException {
    String text;
    for (int group = 1; group <= GROUP_IDS.length; group++) {
      text = matcher.group(group);
      if (text != null) {
        int keyword = group == 2 ? KEYWORDS.indexOf(text.toLowerCase()) : -1;
        return new Symbol(keyword >= 0 ? keyword + 1 : GROUP_IDS[group - 1], text);
      }
    }
    text = matcher.group(8);
    if (text == null) {
      return new Symbol(EOF);
    }
    if (!SYMBOLS.contains(text)) {
      throw new IOException("Unexpected symbol " + text);
    }
    return new Symbol(150 + SYMBOLS.indexOf(text), text);
  }
}
