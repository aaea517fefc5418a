package org.talend.maplang.mql.parser;

/**
 * A token read by {@link MapLangLexer}. It is the token of the expression language, so the DSQL
 * parser reads it with the rules it shares with the EL parser.
 */
public class Token extends org.talend.maplang.el.parser.Token {

    public Token(TokenType type, String image, String inputSource) {
        super(type, image, inputSource);
    }

    /**
     * Called by the lexer for every token it matches.
     */
    public static Token newToken(TokenType type, String image, MapLangLexer lexer) {
        return new Token(type, image, lexer.getInputSource());
    }
}
