/*
 * Turns lenient JSON text into model values through a single-token lookahead. parse primes the
 * lookahead with next, and parseValue dispatches on the current token's type, recursing through
 * parseRecord and parseArray; a final check then demands the end of input. Every parse method
 * starts with token on the first token of its construct and leaves it on the token just after,
 * which is why each branch ends with next. Lexer errors surface in next and grammar errors through
 * unexpected, both as a ParseException that carries the offending token.
 */
package org.talend.maplang.mql.datum.json.impl.parser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

import org.talend.maplang.mql.datum.json.Messages;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;

/**
 * Recursive-descent parser of (lenient) JSON text over the tokens of JSONLexer. Besides standard
 * JSON it accepts strings in single quotes, field names without quotes, unquoted words as string
 * values, true/false/null in any case and comments between slash-star and star-slash.
 * <p>
 * The result is a JsonRecord, a JsonArray, a String, a Boolean, null or a number: BigDecimal for
 * a number with a fraction or an exponent, otherwise Integer when it fits; a larger integer is a
 * Long when it fits and a BigInteger beyond, or always a BigInteger with DSL-compatible integers
 * (the DSL has no unsuffixed long literal).
 */
public class JSONParser implements JSONConstants {

    /**
     * Applied to unquoted words in parseValue: an optional minus, digits, an optional fraction and
     * an optional exponent, e.g. -12, 3.5 or 1e-3; a leading plus or a bare leading dot does not
     * match.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"); //$NON-NLS-1$

    private JSONLexer lexer;

    /**
     * The lookahead: a token already read from the lexer but not yet consumed by any parse method.
     */
    private Token token;

    /**
     * When true, toInteger skips the Long step, so an integer that does not fit in an int comes
     * out as a BigInteger.
     */
    private boolean compatibleDslIntegers;

    public JSONParser(String json) {
        this.lexer = new JSONLexer(json);
    }

    public JSONParser(Reader reader) {
        this.lexer = new JSONLexer(reader);
    }

    public JSONParser(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
        this(new InputStreamReader(inputStream, encoding));
    }

    public void setCompatibleDslIntegers(boolean compatibleDslIntegers) {
        this.compatibleDslIntegers = compatibleDslIntegers;
    }

    /**
     * Parses the whole text, which must hold exactly one value.
     */
    public Object parse() throws ParseException {
        // Priming read, because parseValue expects token to hold the first token already.
        next();
        Object value = parseValue();
        // Rejects trailing content, e.g. the text 1 2 fails on the 2 with the expectedEnd message.
        expect(TokenType.EOF, "JSONParser.expectedEnd"); //$NON-NLS-1$
        return value;
    }

    private void next() throws ParseException {
        token = lexer.getNextToken();
        // Lexer failures become parse errors here, so no parse method ever sees an INVALID token.
        if (token.getType() == TokenType.INVALID) {
            throw new ParseException(Messages.getMessage("JSONParser.invalidText", ParseException.addEscapes(token.getImage()), //$NON-NLS-1$
                    String.valueOf(token.getBeginLine()), String.valueOf(token.getBeginColumn())), token);
        }
    }

    private void expect(TokenType type, String expectedKey) throws ParseException {
        if (token.getType() != type) {
            throw unexpected(expectedKey);
        }
    }

    private ParseException unexpected(String expectedKey) {
        String expected = Messages.getMessage(expectedKey);
        String line = String.valueOf(token.getBeginLine());
        String column = String.valueOf(token.getBeginColumn());
        // At the end of input there is no text to quote, so the message gives only the position
        // and what was expected.
        if (token.getType() == TokenType.EOF) {
            return new ParseException(Messages.getMessage("JSONParser.unexpectedEnd", line, column, expected), token); //$NON-NLS-1$
        }
        return new ParseException(Messages.getMessage("JSONParser.unexpectedToken", ParseException.addEscapes(token.getImage()), //$NON-NLS-1$
                line, column, expected), token);
    }

    private Object parseValue() throws ParseException {
        Object value;
        switch (token.getType()) {
        case LEFT_CURLY_BRACKET:
            // Containers consume their own closing bracket, so they return directly instead of
            // reaching the final next.
            return parseRecord();
        case LEFT_SQ_BRACKET:
            return parseArray();
        case INTEGER:
            value = toInteger(token.getImage());
            break;
        case DECIMAL:
            value = new BigDecimal(token.getImage());
            break;
        case TRUE:
            value = Boolean.TRUE;
            break;
        case FALSE:
            value = Boolean.FALSE;
            break;
        case NULL:
            value = null;
            break;
        case UNQUOTED_STRING:
            // An unquoted word that reads as a number becomes a BigDecimal even without a
            // fraction, e.g. 42 gives BigDecimal 42 rather than Integer; any other word stays
            // text.
            value = NUMBER.matcher(token.getImage()).matches() ? new BigDecimal(token.getImage()) : token.getImage();
            break;
        case EMPTY_SINGLE_QUOTED_STRING:
        case EMPTY_DOUBLE_QUOTED_STRING:
        case SINGLE_QUOTED_STRING:
        case DOUBLE_QUOTED_STRING:
            value = unquote(token.getImage());
            break;
        default:
            throw unexpected("JSONParser.expectedValue"); //$NON-NLS-1$
        }
        next();
        return value;
    }

    private JsonRecord parseRecord() throws ParseException {
        JsonRecord record = new JsonRecord();
        next();
        // The empty object {} returns at once; otherwise a field is required, so a trailing comma
        // as in {"a":1,} fails at the } with the expectedFieldName message.
        if (token.getType() == TokenType.RIGHT_CURLY_BRACKET) {
            next();
            return record;
        }
        while (true) {
            String name = parseFieldName();
            expect(TokenType.COLON, "JSONParser.expectedColon"); //$NON-NLS-1$
            next();
            // A repeated name keeps its first position and takes the last value, because
            // JsonRecord.put replaces.
            record.put(name, parseValue());
            if (token.getType() == TokenType.COMMA) {
                next();
            } else {
                expect(TokenType.RIGHT_CURLY_BRACKET, "JSONParser.expectedFieldEnd"); //$NON-NLS-1$
                next();
                return record;
            }
        }
    }

    private String parseFieldName() throws ParseException {
        String name;
        switch (token.getType()) {
        case EMPTY_SINGLE_QUOTED_STRING:
        case EMPTY_DOUBLE_QUOTED_STRING:
        case SINGLE_QUOTED_STRING:
        case DOUBLE_QUOTED_STRING:
            name = unquote(token.getImage());
            break;
        // Bare words, numbers and literals name a field by their exact text, so {1:x} has the
        // field "1" and {TRUE:x} the field "TRUE".
        case UNQUOTED_STRING:
        case INTEGER:
        case DECIMAL:
        case TRUE:
        case FALSE:
        case NULL:
            name = token.getImage();
            break;
        default:
            throw unexpected("JSONParser.expectedFieldName"); //$NON-NLS-1$
        }
        next();
        return name;
    }

    private JsonArray parseArray() throws ParseException {
        JsonArray array = new JsonArray();
        next();
        // As with records, [] is accepted but a trailing comma is not: [1,] fails at the ] with
        // the expectedValue message.
        if (token.getType() == TokenType.RIGHT_SQ_BRACKET) {
            next();
            return array;
        }
        while (true) {
            array.add(parseValue());
            if (token.getType() == TokenType.COMMA) {
                next();
            } else {
                expect(TokenType.RIGHT_SQ_BRACKET, "JSONParser.expectedItemEnd"); //$NON-NLS-1$
                next();
                return array;
            }
        }
    }

    private Object toInteger(String image) {
        BigInteger bigInt = new BigInteger(image);
        // bitLength excludes the sign, so under 32 means the value fits an int: 2147483647 and
        // -2147483648 (31 bits each) give Integer, while 2147483648 (32 bits) goes on.
        if (bigInt.bitLength() < Integer.SIZE) {
            return bigInt.intValue();
        }
        // 9223372036854775807 (63 bits) becomes a Long, and 9223372036854775808 (64 bits) a
        // BigInteger.
        if (!compatibleDslIntegers && bigInt.bitLength() < Long.SIZE) {
            return bigInt.longValue();
        }
        return bigInt;
    }

    /**
     * Removes the quotes and replaces the escapes the lexer accepts (\" \' \\ \/ \b \f \n \r \t).
     */
    private static String unquote(String image) {
        StringBuilder buf = new StringBuilder();
        // Starting at 1 and stopping before length - 1 skips the surrounding quotes; a
        // two-character image such as "" gives the empty string.
        for (int i = 1; i < image.length() - 1; i++) {
            char c = image.charAt(i);
            // A backslash just before the closing quote has no escape letter inside the text and
            // is kept as is.
            if (c == '\\' && i + 1 < image.length() - 1) {
                i++;
                c = image.charAt(i);
                // Example: the image "a\tb" gives a, a tab character, then b.
                switch (c) {
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                default:
                    // \" \' \\ \/ stand for the character itself
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
