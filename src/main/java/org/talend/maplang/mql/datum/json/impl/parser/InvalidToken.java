package org.talend.maplang.mql.datum.json.impl.parser;

/**
 * A run of characters that start no token.
 */
public class InvalidToken extends Token {

    public InvalidToken(String image, String inputSource) {
        super(JSONConstants.TokenType.INVALID, image, inputSource);
    }
}
