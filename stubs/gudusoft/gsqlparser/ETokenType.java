// Stand-in for General SQL Parser (commercial, served by no registry): the kinds of token its
// lexer makes.
package gudusoft.gsqlparser;

public enum ETokenType {
  ttwhitespace, ttsimplecomment, ttCPPComment, ttbracketedcomment, ttsqstring, ttdqstring,
  ttdbstring, ttbrstring, ttnumber, ttidentifier, ttkeyword, ttsymbol
}
