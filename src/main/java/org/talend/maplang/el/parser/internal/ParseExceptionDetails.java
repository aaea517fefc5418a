package org.talend.maplang.el.parser.internal;

import java.util.List;

import org.talend.maplang.el.parser.ExprLangConstants.TokenType;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.Token;

/**
 * What a syntax error is made of: the token where parsing stopped, what was expected there and
 * the range of that token in the parsed content.
 */
public class ParseExceptionDetails {

    private final Token token;

    private final List<String> expected;

    private final Range lastRange;

    public ParseExceptionDetails(Token token, List<String> expected) {
        this.token = token;
        this.expected = expected;
        this.lastRange = token.getRange();
    }

    /**
     * The token where parsing stopped.
     */
    public Token getToken() {
        return token;
    }

    public TokenType getTokenType() {
        return token.getType();
    }

    public String getTokenImage() {
        return token.getImage();
    }

    /**
     * What the parser expected at the token: quoted token images or names of constructs.
     */
    public List<String> getExpected() {
        return expected;
    }

    /**
     * The range of the token where parsing stopped.
     */
    public Range getLastRange() {
        return lastRange;
    }
}
