/*
 * Carries a parse failure: a readable message plus the token at which parsing stopped, from which
 * callers can get the position. addEscapes renders token text for such messages.
 */
package org.talend.maplang.mql.datum.json.impl.parser;

/**
 * JSON text that does not parse; the token where parsing stopped gives the position.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The token that was current when the error was raised; for an unexpected end of input it is
     * the EOF token.
     */
    private Token currentToken;

    public ParseException(String message, Token currentToken) {
        super(message);
        this.currentToken = currentToken;
    }

    public Token getCurrentToken() {
        return currentToken;
    }

    /**
     * Makes the control characters, quotes and backslashes of a text visible as escapes, for
     * messages.
     */
    public static String addEscapes(String str) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '\b':
                buf.append("\\b");
                break;
            case '\t':
                buf.append("\\t");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '\f':
                buf.append("\\f");
                break;
            case '\r':
                buf.append("\\r");
                break;
            case '"':
                buf.append("\\\"");
                break;
            case '\'':
                buf.append("\\'");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            default:
                if (c < 0x20 || c > 0x7e) {
                    buf.append(String.format("\\u%04x", (int) c));
                } else {
                    buf.append(c);
                }
            }
        }
        return buf.toString();
    }
}
