// Stand-in for General SQL Parser (commercial, served by no registry): one statement, whose text
// is its tokens' current text, without the whitespace around it.
package gudusoft.gsqlparser;

import java.util.List;

public class TStatement {

  private final List<TSourceToken> tokens;

  TStatement(List<TSourceToken> tokens) {
    this.tokens = tokens;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (TSourceToken token : tokens) {
      text.append(token);
    }
    return text.toString().trim();
  }
}
