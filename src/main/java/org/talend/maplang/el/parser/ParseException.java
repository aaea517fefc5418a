package org.talend.maplang.el.parser;

import java.util.Collections;
import java.util.List;

/**
 * Thrown by {@link ExprLangParser} when the tokens do not follow the grammar. It holds the token
 * where parsing stopped and what the parser expected there.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Token currentToken;

    private final List<String> expected;

    public ParseException(Token currentToken, List<String> expected) {
        super(describe(currentToken, expected));
        this.currentToken = currentToken;
        this.expected = expected == null ? Collections.emptyList() : expected;
    }

    /**
     * The token where parsing stopped (may be the EOF or an invalid token).
     */
    public Token getCurrentToken() {
        return currentToken;
    }

    /**
     * What the parser expected at that token: token images (quoted) or rule names.
     */
    public List<String> getExpected() {
        return expected;
    }

    private static String describe(Token token, List<String> expected) {
        StringBuilder buf = new StringBuilder("Encountered \"");
        buf.append(token == null ? "" : addEscapes(token.getImage()));
        buf.append("\"");
        if (token != null) {
            buf.append(" at line ").append(token.getBeginLine()).append(", column ").append(token.getBeginColumn());
        }
        if (expected != null && !expected.isEmpty()) {
            buf.append(", expected ").append(String.join(" or ", expected));
        }
        return buf.toString();
    }

    /**
     * Makes a string printable: control characters, quotes and back slashes are written as Java
     * escapes and other characters below 0x20 or above 0x7e as \\uXXXX.
     */
    public static String addEscapes(String str) {
        StringBuilder retval = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
            case '\b':
                retval.append("\\b");
                break;
            case '\t':
                retval.append("\\t");
                break;
            case '\n':
                retval.append("\\n");
                break;
            case '\f':
                retval.append("\\f");
                break;
            case '\r':
                retval.append("\\r");
                break;
            case '\"':
                retval.append("\\\"");
                break;
            case '\'':
                retval.append("\\\'");
                break;
            case '\\':
                retval.append("\\\\");
                break;
            default:
                if (ch < 0x20 || ch > 0x7e) {
                    String s = "0000" + Integer.toString(ch, 16);
                    retval.append("\\u").append(s.substring(s.length() - 4));
                } else {
                    retval.append(ch);
                }
            }
        }
        return retval.toString();
    }
}
