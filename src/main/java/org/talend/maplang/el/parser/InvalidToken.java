package org.talend.maplang.el.parser;

/**
 * A run of characters that starts no token. The lexer grows its image while bad characters
 * follow one another.
 */
public class InvalidToken extends Token {

    public InvalidToken(String image, String inputSource) {
        super(TokenType.INVALID, image, inputSource);
    }
}
