// Stand-in for General SQL Parser (commercial, served by no registry): one token of the text,
// whose text can be replaced.
package gudusoft.gsqlparser;

public class TSourceToken {

  public final ETokenType tokentype;
  private String text;

  TSourceToken(String text, ETokenType tokentype) {
    this.text = text;
    this.tokentype = tokentype;
  }

  public void setString(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
