// Stand-in for General SQL Parser (commercial, served by no registry): a small lexer of its own,
// statements split at ';', and the syntax check handed on to JSqlParser.
package gudusoft.gsqlparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrException;

public class TGSqlParser {

  /** One group a token kind, in the order of TYPES. */
  private static final Pattern TOKEN = Pattern.compile("(\\s+)|(--[^\\n]*)|(//[^\\n]*)"
      + "|(/\\*.*?\\*/)|('(?:[^']|'')*')|(\"[^\"]*\")|(\\[[^\\]]*\\])|(\\{[^}]*\\})"
      + "|(\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?|\\.\\d+(?:[eE][+-]?\\d+)?)"
      + "|([\\p{L}_][\\p{L}\\p{N}_$#]*)|(.)", Pattern.DOTALL);

  private static final ETokenType[] TYPES = {
    ETokenType.ttwhitespace, ETokenType.ttsimplecomment, ETokenType.ttCPPComment,
    ETokenType.ttbracketedcomment, ETokenType.ttsqstring, ETokenType.ttdqstring,
    ETokenType.ttdbstring, ETokenType.ttbrstring, ETokenType.ttnumber, ETokenType.ttidentifier,
    ETokenType.ttsymbol
  };

  /**
   * One keyword set serves every vendor here, whereas General SQL Parser recognises keywords per
   * vendor dialect, so some words may lex differently than in the library.
   */
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList((
      "select from where as and or not in is null like between exists case when then else end "
      + "join inner left right outer full cross on using group by order having limit top "
      + "distinct all union intersect except insert into values update set delete create table "
      + "view drop alter with asc desc").split(" ")));

  public List<TSourceToken> sourcetokenlist;
  public List<TStatement> sqlstatements;

  private final EDbVendor vendor;
  private String sqltext;

  public TGSqlParser(EDbVendor vendor) {
    this.vendor = vendor;
  }

  public void setSqltext(String sqltext) {
    this.sqltext = sqltext;
  }

  /**
   * Returns 0 when the text lexes cleanly (no unclosed quote, bracket or brace) and JSqlParser
   * parses it with its comments blanked; else 1.
   */
  public int checkSyntax() {
    StringBuilder text = new StringBuilder();
    for (TSourceToken token : tokenize()) {
      String tokenText = token.toString();
      if (token.tokentype == ETokenType.ttsymbol && "'\"[{".contains(tokenText)) {
        return 1;
      }
      // whitespace and the three kinds of comment come first in ETokenType
      boolean comment = token.tokentype.ordinal() <= ETokenType.ttbracketedcomment.ordinal();
      text.append(comment ? " " : tokenText);
    }
    try {
      // Only mssql changes the parse here (square brackets as quotes); General SQL Parser checks
      // each vendor's own grammar, so dialect syntax may fail here yet pass there.
      CCJSqlParserUtil.newParser(text.toString())
          .withSquareBracketQuotation(vendor == EDbVendor.dbvmssql).Statements();
      return 0;
    } catch (ParseException | TokenMgrException e) {
      return 1;
    }
  }

  public void tokenizeSqltext() {
    tokenize();
  }

  private List<TSourceToken> tokenize() {
    sourcetokenlist = new ArrayList<TSourceToken>();
    sqlstatements = new ArrayList<TStatement>();
    List<TSourceToken> statement = new ArrayList<TSourceToken>();
    Matcher matcher = TOKEN.matcher(sqltext);
    while (matcher.find()) {
      int group = 1;
      while (matcher.group(group) == null) {
        group++;
      }
      ETokenType type = TYPES[group - 1];
      if (type == ETokenType.ttidentifier && KEYWORDS.contains(matcher.group().toLowerCase())) {
        type = ETokenType.ttkeyword;
      }
      TSourceToken token = new TSourceToken(matcher.group(), type);
      sourcetokenlist.add(token);
      if (type == ETokenType.ttsymbol && matcher.group().equals(";")) {
        sqlstatements.add(new TStatement(statement));
        statement = new ArrayList<TSourceToken>();
      } else {
        statement.add(token);
      }
    }
    sqlstatements.add(new TStatement(statement));
    return sourcetokenlist;
  }
}
